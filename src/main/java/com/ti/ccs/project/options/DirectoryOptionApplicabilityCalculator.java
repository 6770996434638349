/*
 * Decides where directory options apply from the mode value of the tool's directory mode option:
 * automatic, manual or manual_strict. An option whose root superclass ID ends in __AUTOMATIC or
 * __MANUAL is mode-specific and applies only in its matching mode. All other options reach the
 * command line only in manual mode, or only in manual_strict when the tool offers it, and are
 * editable whenever the tool is not automatic. A tool with no mode option counts as automatic.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;

// Confirms the applicability of directory-specific options.
public class DirectoryOptionApplicabilityCalculator implements IOptionApplicability
{
  @Override
  public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder,
                                           IOption option)
  {
    if (isModeSpecificOption(option))
    {
      // The holder is cast to ITool, so this calculator assumes it is attached only to tool
      // options.
      return isModeApplicable((ITool)holder, option);
    }
    else
    {
      // When manual_strict is offered, plain manual no longer puts general options on the command
      // line; for example, a mode ending in ".manual" then gives false.
      if (supportsManualStrictMode((ITool)holder))
        return inManualStrictMode((ITool)holder);
      else
        return inManualMode((ITool)holder);
    }
  }

  @Override
  public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    // Only __MANUAL variants are shown; __AUTOMATIC variants stay hidden but still reach the
    // command line in automatic mode.
    if (isModeSpecificOption(option))
      return isManualModeSpecificOption(option);
    else
      return true;
  }
  
  @Override
  public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    if (isModeSpecificOption(option))
    {
      // A manual variant is editable in any non-automatic mode, including manual_strict.
      if (isManualModeSpecificOption(option) && isModeApplicable((ITool)holder, option))
      {
        return true; 
      }
      else
        return false;
    }
    else
    {
      // Only automatic mode disables general options, so they stay editable in manual_strict as
      // well.
      return !inAutomaticMode((ITool)holder);
    }
  }

  private static boolean isModeSpecificOption(IOption option)
  {
    if (isAutomaticModeSpecificOption(option) || isManualModeSpecificOption(option))
      return true;
    else
      return false;
  }

  private static boolean isAutomaticModeSpecificOption(IOption option)
  {
    // Mode-specific options are recognized by the ID of their root super-class
    return ProjectCoreUtils.getRootSuperClass(option).getId().endsWith("__AUTOMATIC");
  }
  
  private static boolean isManualModeSpecificOption(IOption option)
  {
    // Mode-specific options are recognized by the ID of their root super-class
    return ProjectCoreUtils.getRootSuperClass(option).getId().endsWith("__MANUAL");
  }
  
  /**
   * Any mode value not ending in ".automatic" is treated as manual here, so manual_strict selects
   * the __MANUAL variant.
   */
  public static boolean isModeApplicable(ITool tool, IOption option)
  {
    if (!isModeSpecificOption(option))
      return false;
    else
    {
      if (inAutomaticMode(tool))
      {
        return isAutomaticModeSpecificOption(option);
      }
      else
      {
        return isManualModeSpecificOption(option);
      }
    }
  }

  public static boolean inAutomaticMode(ITool tool)
  {
    IOption modeOption = ProjectCoreUtils.getDirectoryModeOption(tool);
    if (modeOption == null)
    {
      // default value for the modeOption is 'automatic', so returning true
      return true;
    }
    else
    {
      String value = (String)modeOption.getValue();
      // Modes are matched by suffix of the value ID, not by equality.
      return value.endsWith(".automatic");
    }
  }
  
  public static boolean inManualMode(ITool tool)
  {
    IOption modeOption = ProjectCoreUtils.getDirectoryModeOption(tool);
    if (modeOption == null)
    {
      // default value for the modeOption is 'automatic', so returning false
      return false;
    }
    else
    {
      String value = (String)modeOption.getValue();
      return value.endsWith(".manual");
    }
  }

  public static boolean inManualStrictMode(ITool tool)
  {
    IOption modeOption = ProjectCoreUtils.getDirectoryModeOption(tool);
    if (modeOption == null)
    {
      // default value for the modeOption is 'automatic', so returning false
      return false;
    }
    else
    {
      String value = (String)modeOption.getValue();
      // ".manual_strict" does not end with ".manual", so inManualMode is false in strict mode and
      // only this check recognises it.
      return value.endsWith(".manual_strict");
    }
  }

  public static boolean supportsManualStrictMode(ITool tool)
  {
    // Check if the mode option offers a manual_strict enumerated value
    IOption modeOption = ProjectCoreUtils.getDirectoryModeOption(tool);
    if (modeOption == null)
    {
      // default value for the modeOption is 'automatic', so returning false
      return false;
    }
    else
    {
      try
      {
        // Scans every applicable value and checks the suffix of its enumerated ID.
        for (String enumLiteral : modeOption.getApplicableValues())
        {
          String enumId = modeOption.getEnumeratedId(enumLiteral);
          if (enumId.endsWith(".manual_strict"))
          {
            return true;
          }
        }
      }
      catch (BuildException e)
      {
      }
        
      // Also reached when reading the values throws a BuildException, which is swallowed and
      // counts as no strict mode.
      return false;
    }
  }

}
