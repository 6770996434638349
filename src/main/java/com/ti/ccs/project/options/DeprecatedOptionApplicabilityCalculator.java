/*
 * Controls only the visibility of options whose metadata sets hide. Every option, hidden or not,
 * stays on the command line and enabled. Options without metadata are always shown.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;

// Filters out "hidden/deprecated" tool options
public class DeprecatedOptionApplicabilityCalculator implements IOptionApplicability
{
  @Override
  public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder,
                                           IOption option)
  {
    return true;
  }

  @Override
  public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    ToolDefinitionsGenerator.OptionMetadata metadata = ProjectCorePlugin.getDefault().getOptionMetadata(option);
    if (metadata == null || !metadata.hide)
      return true;
    // A hidden option is shown only on the holder that owns it, not on other holders that reach
    // it.
    if (option.getOptionHolder() != holder)
      return false;
    // "Hidden" options stay visible only while set to a non-default value
    if (option.getValue().equals(option.getDefaultValue()))
      return false;
    // When there is no default, a value of Boolean.FALSE also counts as unset, so the option stays
    // hidden.
    if (option.getDefaultValue() == null && option.getValue() == Boolean.FALSE)
      return false;
    return true;
  }

  @Override
  public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    return true;
  }
}
