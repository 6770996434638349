/*
 * Builds command text for string and string-list options. Each value is unquoted, its build
 * variables are resolved through the substitutor, paths are normalised for directory or file
 * browse options, and the result is re-quoted and passed through the tool's command template.
 * generateCommand and generateCommandPreview share doGenerateCommand. Only the preview also emits
 * library lists and lists whose root superclass ID ends in ".SCRIPTS". Exceptions are logged and
 * give an empty string.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCommandGenerator;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;

public class QuotedOptionCommandGenerator implements IOptionCommandGenerator,
                                                     IXOptionCommandPreviewGenerator
{
  protected static final String STR_EMPTY = "";

  public QuotedOptionCommandGenerator()
  {
  }

  public String generateCommand(IOption option, IVariableSubstitutor macroSubstitutor)
  {
    return doGenerateCommand(option, macroSubstitutor, false);
  }

  public String generateCommandPreview(IOption option, IVariableSubstitutor macroSubstitutor)
  {
    return doGenerateCommand(option, macroSubstitutor, true);
  }

  private String doGenerateCommand(IOption option, IVariableSubstitutor macroSubstitutor, boolean previewMode)
  {
    IHoldsOptions holder = option.getOptionHolder();
    // Returns null, not an empty string, when the holder is not a tool.
    if (!(holder instanceof ITool))
      return null;     // assertion
    
    // Cast to the internal Tool class because evaluateCommand is called on it.
    Tool tool = (Tool)holder;
    boolean isPathValue = option.getBrowseType() == IOption.BROWSE_DIR ||
                          option.getBrowseType() == IOption.BROWSE_FILE;
    try
    {
      if (option.getBasicValueType() == IOption.STRING)
      {
        String stringValue = option.getStringValue();
        // A blank value emits nothing at all, not even the flag.
        if ((stringValue = stringValue.trim()).length() == 0)
          return STR_EMPTY;

        // Quotes are removed before variables are resolved and added back afterwards, so every
        // value is emitted quoted.
        stringValue = CdtVariableResolver.resolveToString(ProjectCoreUtils.unquote(stringValue), macroSubstitutor);
        if (isPathValue)
          stringValue = canonicalizePathValue(stringValue);
        return tool.evaluateCommand(option.getCommand(), ProjectCoreUtils.quote(stringValue));
      }
      else if (option.getBasicValueType() == IOption.STRING_LIST)
      {
        if (!previewMode)
        {
          if (option.getValueType() == IOption.LIBRARIES)
            return STR_EMPTY;
          // These two kinds of list are left out of the real command line but still appear in the
          // preview.
          if (ProjectCoreUtils.getRootSuperClass(option).getId().endsWith(".SCRIPTS"))
            return STR_EMPTY;
        }

        String[] listValue = CdtVariableResolver.resolveStringListValues(ProjectCoreUtils.unquote(option.getBasicStringListValue()),
                                                                         macroSubstitutor, true);
        if (listValue == null)
          return STR_EMPTY;

        StringBuilder sb = new StringBuilder();
        for (String token : listValue)
        {
          // Blank tokens are skipped, so they add no flag.
          if ((token = token.trim()).length() == 0)
            continue;
          if (isPathValue)
            token = canonicalizePathValue(token);
          // Each token is followed by a space, so a non-empty result ends with a trailing space.
          sb.append(tool.evaluateCommand(option.getCommand(), ProjectCoreUtils.quote(token)) + " ");
        }
        return sb.toString();
      }
      else
        return STR_EMPTY;
    }
    catch (Exception x)
    {
      ProjectCorePlugin.log(x);
    }
    return STR_EMPTY;
  }

  private static String canonicalizePathValue(String pathValue)
  {
    // Backslashes become forward slashes before parsing, so "a\b" becomes "a/b".
    pathValue = pathValue.replace('\\', '/');
    return XTIPath.fromOSString(ProjectCoreUtils.unquote(pathValue)).toString();
  }
}
