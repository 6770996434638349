package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Parses a tool's command-line flags and maps each flag to the tool's option, through the
 * tool-option command index (<code>com.ti.ccs.project.toolOptionCommandIndex</code>).
 * <p>
 * A flag's value follows it after '=', is attached to it (e.g. <code>-Ipath</code>, where the
 * index has <code>-I*</code>) or comes as the next token. A flag prefixed with '&lt;' is to be
 * put ahead of the option's current values.
 */
public class ToolArgumentParser
{
  /**
   * A flag of the command line, with the option it sets (if recognized) and its value.
   */
  public static class Arg
  {
    private final IOption option;
    private final String rawFlagString;
    private final String value;
    private final boolean prepend;
    private final String tag;

    Arg(IOption option, String rawFlagString, String value, boolean prepend, String tag)
    {
      this.option = option;
      this.rawFlagString = rawFlagString;
      this.value = value;
      this.prepend = prepend;
      this.tag = tag;
    }

    /* a boolean flag, or one that the index maps to an enumerated literal (OPTION.literal), takes no value */
    boolean takesNoValue() throws BuildException
    {
      return (option != null) && ((option.getBasicValueType() == IOption.BOOLEAN)
        || ((option.getBasicValueType() == IOption.ENUMERATED) && (tag.indexOf('.') != -1)));
    }

    /**
     * @return the option set by this flag, or <code>null</code> if the flag is not recognized
     */
    public IOption getOption()
    {
      return option;
    }

    /**
     * @return the value to set the option to: <code>"true"</code> for a boolean option, the
     *         ID of the matching enumerated value for an enumerated option, otherwise the
     *         flag's value (<code>null</code> if it has none)
     */
    public String getValue() throws BuildException
    {
      if (option != null)
      {
        switch (option.getBasicValueType())
        {
        case IOption.BOOLEAN:
          return Boolean.TRUE.toString();
        case IOption.ENUMERATED:
          // An enumerated value whose command is exactly the flag as written wins over a literal
          // named by the index.
          for (String name : option.getApplicableValues())
          {
            String id = option.getEnumeratedId(name);
            if (rawFlagString.equals(option.getEnumCommand(id)))
            {
              return id;
            }
          }
          // the index maps the flag to a literal of the option (OPTION.literal)
          if (tag.indexOf('.') != -1)
          {
            return ProjectCoreUtils.findEnumeratedLiteralIdByTag(tag, option, null);
          }
          break;
        }
      }
      return value;
    }

    /**
     * @return the flag as written
     */
    public String getRawFlagString()
    {
      return rawFlagString;
    }

    /**
     * @return the flag as the option would generate it; the flag as written if it cannot
     */
    public String getPreviewString()
    {
      if (option != null)
      {
        try
        {
          String preview = ProjectCoreUtils.generateOptionPreviewString(option, getValue());
          // An empty preview, like a failure to read the option, falls back to the flag as
          // written.
          if (!preview.isEmpty())
          {
            return preview;
          }
        }
        catch (BuildException x)
        {
          // fall through to the flag as written
        }
      }
      return rawFlagString;
    }

    public boolean toPrepend()
    {
      return prepend;
    }

    @Override
    public int hashCode()
    {
      return rawFlagString.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof Arg))
      {
        return false;
      }
      Arg other = (Arg) obj;
      // The '<' prefix is stripped before rawFlagString is set, so "<-Ia" and "-Ia" are equal;
      // hashCode uses the raw flag alone, which keeps it consistent with equals.
      return option == other.option && rawFlagString.equals(other.rawFlagString);
    }

    @Override
    public String toString()
    {
      return rawFlagString;
    }
  }

  private final List<String> tokens;
  private final ITool tool;
  private final String optionCommandDisambiguationPrefix;

  public ToolArgumentParser(String line, ITool tool)
  {
    this(preParseLine(line), tool);
  }

  public ToolArgumentParser(List<String> tokens, ITool tool)
  {
    this(tokens, tool, null);
  }

  /**
   * @param optionCommandDisambiguationPrefix
   *            if not <code>null</code>, flags are first looked up with this prefix, for tools
   *            that have several options of the same command
   */
  public ToolArgumentParser(List<String> tokens, ITool tool, String optionCommandDisambiguationPrefix)
  {
    this.tokens = tokens;
    this.tool = tool;
    this.optionCommandDisambiguationPrefix = optionCommandDisambiguationPrefix;
  }

  public List<Arg> parseAll()
  {
    List<Arg> args = new ArrayList<Arg>();
    // Tokens from the line constructor are already grouped; grouping again changes nothing, since
    // a joined token contains whitespace and so counts as having a value.
    for (String flag : group(tokens))
    {
      Arg arg = parse(flag);
      int separator = indexOfSeparator(flag);
      try
      {
        // The separator index counts a leading '<', which stays on the first part: "-g main.c"
        // gives "-g" and "main.c".
        if (arg.takesNoValue() && (separator != -1) && Character.isWhitespace(flag.charAt(separator)))
        {
          // a flag that takes no value was joined with the token after it, which is an argument of its own
          args.add(parse(flag.substring(0, separator)));
          args.add(parse(flag.substring(separator + 1).trim()));
          continue;
        }
      }
      catch (BuildException x)
      {
        // kept as it is
      }
      args.add(arg);
    }
    return args;
  }

  private Arg parse(String flag)
  {
    // '<' is removed first, so it is part neither of the raw flag nor of any lookup.
    boolean prepend = flag.startsWith("<"); //$NON-NLS-1$
    if (prepend)
    {
      flag = flag.substring(1);
    }

    // a flag quoted as a whole (e.g. "--include_path=/my dir") is the flag with its value quoted
    String rawFlagString = flag;
    // Only a quote at the start whose next quote is the very last character counts, so "-Dx"y is
    // not a quoted flag.
    boolean isQuoted = flag.startsWith("\"-") && (flag.indexOf('"', 1) == flag.length() - 1); //$NON-NLS-1$
    if (isQuoted)
    {
      flag = flag.substring(1, flag.length() - 1);
    }

    String value = null;
    // The whole flag is looked up first, so an index entry for the exact text wins over splitting
    // off a value.
    String tag = lookUp(flag);
    if (tag == null)
    {
      // a value after '=' or after whitespace, whichever comes first
      int separator = indexOfSeparator(flag);
      if (separator != -1)
      {
        // With '=' the command keeps it (--opt= for --opt=1), so the index is searched for the
        // command with its '='; with whitespace it does not (-o for -o file).
        String command = flag.substring(0, (flag.charAt(separator) == '=') ? separator + 1 : separator);
        tag = lookUp(command);
        value = flag.substring(separator + 1).trim();
      }
    }
    // Longest prefix first, down to two characters, so the most specific pattern wins: for -Ipath,
    // -Ipat* is tried before -I*, which gives the value path. value is overwritten on every try
    // and only means something once tag is found.
    for (int end = flag.length() - 1; tag == null && end >= 2; end--)
    {
      // a value attached to the flag
      tag = lookUp(flag.substring(0, end) + '*');
      value = flag.substring(end).trim();
    }
    // For an unknown flag, whatever follows the first separator is kept as its value.
    if (tag == null)
    {
      value = null;
      int separator = indexOfSeparator(flag);
      if (separator != -1)
      {
        value = flag.substring(separator + 1).trim();
      }
    }

    if (isQuoted && (value != null))
    {
      // The value of a quoted flag is quoted again so its blanks stay together when it is written
      // back.
      value = '"' + value + '"';
    }

    IOption option = ProjectCoreUtils.findOptionByTag(tag, tool);
    return new Arg(option, rawFlagString, value, prepend, tag);
  }

  private String lookUp(String command)
  {
    if (optionCommandDisambiguationPrefix != null)
    {
      // The prefixed command is tried first; only without a hit is the plain command used.
      String tag = getOptionTag(optionCommandDisambiguationPrefix + command, tool);
      if (tag != null)
      {
        return tag;
      }
    }
    return getOptionTag(command, tool);
  }

  private static int indexOfSeparator(String flag)
  {
    for (int i = 0; i < flag.length(); i++)
    {
      if (flag.charAt(i) == '=' || Character.isWhitespace(flag.charAt(i)))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the option tag of the specified option command for the specified tool, looked up
   * for the tool and then for each of its super-classes.
   * 
   * @return the option tag, or <code>null</code> if the command is not known
   */
  public static String getOptionTag(String optionCommand, ITool tool)
  {
    // The first tool in the chain that knows the command wins, so a tool's own entries take
    // precedence over those of its super-classes.
    for (ITool t = tool; t != null; t = t.getSuperClass())
    {
      String tag = ProjectCorePlugin.getDefault().getOptionTag(t.getId(), optionCommand);
      if (tag != null)
      {
        return tag;
      }
    }
    return null;
  }

  /**
   * Splits a line of flags into flags, each with its separate value if it has one (e.g.
   * <code>-o file</code>); quotes are kept.
   */
  public static List<String> preParseLine(String line)
  {
    return preParseLine(line, false);
  }

  /**
   * Splits a line of flags at whitespace outside of quotes.
   * 
   * @param individualTokens
   *            if <code>true</code>, the tokens are returned one by one, without their quotes;
   *            otherwise quotes are kept and a flag is kept together with its separate value
   * 
   * @return a new, modifiable list
   */
  public static List<String> preParseLine(String line, boolean individualTokens)
  {
    List<String> tokens = new ArrayList<String>();
    if (line == null)
    {
      return tokens;
    }
    StringBuilder token = null;
    boolean inQuotes = false;
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (!inQuotes && Character.isWhitespace(c))
      {
        if (token != null)
        {
          tokens.add(token.toString());
          token = null;
        }
        continue;
      }
      // A token begins at its first non-blank character even if that is a quote, so "" gives an
      // empty token.
      if (token == null)
      {
        token = new StringBuilder();
      }
      // An escaped quote never opens or closes a quoted part; outside individual mode the
      // backslash is kept so the token splits the same way if parsed again.
      if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"')
      {
        // an escaped quote is part of the value
        if (!individualTokens)
        {
          token.append(c);
        }
        token.append('"');
        i++;
      }
      else if (c == '"')
      {
        inQuotes = !inQuotes;
        if (!individualTokens)
        {
          token.append(c);
        }
      }
      else
      {
        token.append(c);
      }
    }
    // The last token is added here; after an unclosed quote it holds the rest of the line, blanks
    // included.
    if (token != null)
    {
      tokens.add(token.toString());
    }
    return individualTokens ? tokens : group(tokens);
  }

  /**
   * Joins each flag that has no value yet with the token that follows it, if that token is
   * not a flag.
   */
  private static List<String> group(List<String> tokens)
  {
    List<String> flags = new ArrayList<String>();
    for (String token : tokens)
    {
      int last = flags.size() - 1;
      // A token starting with - or <- always begins a new flag, even as the intended value, e.g.
      // -1 after -n stays a flag of its own.
      if (last >= 0 && !token.startsWith("-") && !token.startsWith("<-") && isFlagWithoutValue(flags.get(last))) //$NON-NLS-1$ //$NON-NLS-2$
      {
        flags.set(last, flags.get(last) + ' ' + token);
      }
      else
      {
        flags.add(token);
      }
    }
    return flags;
  }

  private static boolean isFlagWithoutValue(String token)
  {
    // A flag already holding '=', whitespace or a quote counts as having its value and takes no
    // following token.
    return (token.startsWith("-") || token.startsWith("<-")) //$NON-NLS-1$ //$NON-NLS-2$
      && indexOfSeparator(token) == -1 && token.indexOf('"') == -1;
  }

  /**
   * Splits a command line into the arguments of a process to execute, as a shell would:
   * at whitespace outside of quotes, removing the quotes.
   */
  public static String[] tokenizeCommandForJavaExec(String command)
  {
    // Not grouped: each argument stands alone, unquoted, as a process expects.
    List<String> tokens = preParseLine(command, true);
    return tokens.toArray(new String[tokens.size()]);
  }
}
