/*
 * Keeps the output-file option of the linker or archiver tool in step with the configuration's
 * artifact name and extension. On open it writes the option from name, extension and output prefix
 * via composeOutputFileName. On apply it splits the option value back into name and extension and
 * adjusts the tool's prefix override. On set-default it resets the artifact name to the project
 * default.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public class OutputFileOptionValueHandler implements IManagedOptionValueHandler
{
  /**
   * Set for the whole of handleValue and cleared in finally, so a call made while another is
   * running returns false at once.
   */
  private boolean handlingEvent;
  
  @Override
  public boolean handleValue(IBuildObject configurationObj, IHoldsOptions holderObj,
                             IOption option, String extraArgument, int event)
  {
    if (handlingEvent)
      return false;
    handlingEvent = true;
    try
    {
      IConfiguration configuration = null;
      // A folder info resolves to its parent configuration; any other build object leaves it null
      // and the event is not handled.
      if (configurationObj instanceof IConfiguration)
        configuration = (IConfiguration)configurationObj;
      else if (configurationObj instanceof IFolderInfo)
        configuration = ((IFolderInfo)configurationObj).getParent();
      if (configuration == null)
        return false;

      switch (event)
      {
      case IManagedOptionValueHandler.EVENT_SETDEFAULT:
        // This reset happens for whichever option reports the event, without checking the tool.
        configuration.setArtifactName(configuration.getManagedProject().getDefaultArtifactName());
        return true;
     
      case IManagedOptionValueHandler.EVENT_OPEN:
        // Only the linker or archiver of this configuration's tool chain, and only its output-file
        // option, is rewritten.
        if (holderObj == ProjectCoreUtils.getLinkerTool(configuration.getToolChain()) ||
            holderObj == ProjectCoreUtils.getArchiverTool(configuration.getToolChain()))
        {
          ITool tool = (ITool)holderObj;
          IOption outputFileOption = ProjectCoreUtils.getOutputFileOption(tool);
          if (option != outputFileOption)
            return false;
          // For example, name "out/foo", extension "a" and prefix "lib" give "out/libfoo.a".
          String artifactName = composeOutputFileName(configuration, tool);
          ProjectCoreUtils.setBuildOption(tool, outputFileOption, artifactName);
          return true;
        }
        else
          return false;

      case IManagedOptionValueHandler.EVENT_APPLY:
        if (holderObj == ProjectCoreUtils.getLinkerTool(configuration.getToolChain()) ||
            holderObj == ProjectCoreUtils.getArchiverTool(configuration.getToolChain()))
        {
          ITool tool = (ITool)holderObj;
          IOption outputFileOption = ProjectCoreUtils.getOutputFileOption(tool);
          if (option != outputFileOption)
            break;
          // The option value may be quoted, so quotes are stripped before it is parsed as a path.
          String unquotedLinkerOutput = ProjectCoreUtils.unquote(outputFileOption.getStringValue());
          IPath artifactPath = XTIPath.fromOSString(unquotedLinkerOutput);
          // Reads the prefix from the superclass, so the comparison uses the default prefix rather
          // than any local override.
          String defaultOutputPrefix = tool.getSuperClass().getOutputPrefix();
          if (defaultOutputPrefix != null && !(defaultOutputPrefix = defaultOutputPrefix.trim()).isEmpty())
          {
            // If the new artifact name starts with appropriate default prefix ...
            if (artifactPath.toString().startsWith(defaultOutputPrefix))
            {
              // ... strip the prefix ...
              configuration.setArtifactName(artifactPath.removeFileExtension().toString()
                                              .substring(defaultOutputPrefix.length()));
              configuration.setArtifactExtension(artifactPath.getFileExtension());
              // ... and remove the local (configuration-level) override
              tool.setOutputPrefixForPrimaryOutput(null);
            }
            else
            {
              // Otherwise, keep the new name intact and override the prefix with an empty one
              configuration.setArtifactName(artifactPath.removeFileExtension().toString());
              configuration.setArtifactExtension(artifactPath.getFileExtension());
              // For example, "app.out" with default prefix "lib" gives name "app", extension "out"
              // and an empty prefix override, so the default prefix is not added back.
              tool.setOutputPrefixForPrimaryOutput("");
            }
          }
          else
          {
            configuration.setArtifactName(artifactPath.removeFileExtension().toString());
            configuration.setArtifactExtension(artifactPath.getFileExtension());
          }
          return true;
        }
        // Reached when the holder or option does not match; falls through to the final false.
        break;

      default:
        // Every other event is reported as handled without doing anything.
        return true;
      }
    }
    catch (BuildException bx)
    {
      ProjectCorePlugin.log(bx);
      // Failures are logged and still reported as handled.
      return true;
    }
    finally
    {
      handlingEvent = false;
    }
    // Reached only through a break in the apply case.
    return false;
  }

  @Override
  public boolean isDefaultValue(IBuildObject configuration, IHoldsOptions holder,
                                IOption option, String extraArgument)
  {
    return false;
  }

  @Override
  public boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder,
                                        IOption option, String extraArgument, String enumValue)
  {
    return false;
  }

  /**
   * Appends a non-blank extension with a dot, then puts a non-blank prefix on the last path
   * segment only, keeping any directories ahead of it. The tool's effective prefix is used.
   */
  public static String composeOutputFileName(IConfiguration configuration, ITool targetTool)
  {
    String artifactName = configuration.getArtifactName();
    String artifactExtension = configuration.getArtifactExtension();
    String outputPrefix = targetTool.getOutputPrefix();
    if (artifactExtension != null && !(artifactExtension = artifactExtension.trim()).isEmpty())
      artifactName = artifactName + '.' + artifactExtension;
    if (outputPrefix != null && !(outputPrefix = outputPrefix.trim()).isEmpty())
    {
      IPath artifactPath = XTIPath.fromOSString(artifactName);
      artifactName = artifactPath.removeLastSegments(1)
                                 .append(outputPrefix + artifactPath.lastSegment())
                                 .toString();
    }
    return artifactName;
  }
}
