/*
 * Preprocessor options are always shown; they reach the command line and are editable only when
 * the tool's preprocessor mode is not automatic. A tool with no mode option counts as automatic.
 * The preprocessor directory option is always editable, but it reaches the command line only
 * outside automatic mode and only when it has a non-empty command.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;

// Confirms applicability of preprocessor-specific options.
public class PreprocOptionApplicabilityCalculator implements IOptionApplicability
{
  @Override
  public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder,
                                           IOption option)
  {
    if (option == ProjectCoreUtils.getPpDirectoryOption((ITool)holder))
    {
      // For example, in manual mode with a null or empty command, the directory option is left off
      // the command line.
      if (!inAutomaticMode((ITool)holder) && option.getCommand() != null && option.getCommand().length() != 0)
        return true;
      else
        return false;
    }
    else
      return !inAutomaticMode((ITool)holder);
  }

  @Override
  public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder,
                                 IOption option)
  {
    return true;
  }
  
  @Override
  public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder,
                                 IOption option)
  {
    // The directory option stays editable even in automatic mode, though it is then left off the
    // command line.
    if (option == ProjectCoreUtils.getPpDirectoryOption((ITool)holder))
      return true;
    else
      return !inAutomaticMode((ITool)holder);
  }

  public static boolean inAutomaticMode(ITool tool)
  {
    IOption modeOption = ProjectCoreUtils.getPreprocModeOption(tool);
    if (modeOption == null)
      return true;
    else
    {
      String value = (String)modeOption.getValue();
      return value.endsWith(".automatic");
    }
  }
}
