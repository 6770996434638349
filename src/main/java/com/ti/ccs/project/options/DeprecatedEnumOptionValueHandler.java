/*
 * Decides which enumerated values an option offers. A value is dropped when its metadata marks it
 * deprecated and its deprecation details are not visible, unless it is the option's current value.
 * handleValue and isDefaultValue always return false.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;

public class DeprecatedEnumOptionValueHandler implements IManagedOptionValueHandler
{
  @Override
  public boolean handleValue(IBuildObject configuration, IHoldsOptions holder,
                             IOption option, String extraArgument, int event)
  {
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
    try
    {
      // getEnumeratedId maps a displayed value to its literal ID, and a null result means the
      // value is unknown and is not offered.
      String enumLiteralId = option.getEnumeratedId(enumValue);
      if (enumLiteralId == null)
        return false;
      // The currently selected value is always offered, so a project already using a deprecated
      // value still shows it.
      if (enumLiteralId.equals(option.getStringValue()))
        return true;
      ToolDefinitionsGenerator.EnumeratedOptionValueMetadata valueMetadata = ProjectCorePlugin.getDefault()
          .getEnumeratedOptionValueMetadata(option, enumLiteralId);
      // Values with no metadata or no deprecate entry are kept, and deprecated ones are kept only
      // when marked visible.
      return valueMetadata == null
          || valueMetadata.deprecate == null
          || valueMetadata.getDeprecationDetails().isVisible;
    }
    catch (BuildException x)
    {
      // If the ID lookup fails, the value is offered rather than hidden.
      return true;
    }
  }
}
