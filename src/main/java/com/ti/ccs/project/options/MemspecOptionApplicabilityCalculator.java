/*
 * Memory options are always shown, but reach the command line and are editable only when the
 * tool's MEM_SPEC_MODE option is not automatic. Unlike the directory and preprocessor calculators,
 * a tool without that mode option counts as not automatic.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;

// Confirms the applicability of memory-specific options.
public class MemspecOptionApplicabilityCalculator implements IOptionApplicability
{
  @Override
  public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder,
                                           IOption option)
  {
    // The holder is assumed to be an ITool.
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
    return !inAutomaticMode((ITool)holder);
  }

  public static boolean inAutomaticMode(ITool tool)
  {
    IOption modeOption = ProjectCoreUtils.getOptionByTag(tool, "MEM_SPEC_MODE");
    if (modeOption == null)
      return false;
    else
    {
      String value = (String)modeOption.getValue();
      return value.endsWith(".automatic");
    }
  }
}
