package com.ti.ccs.project.options;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;

/**
 * Applicability of options that apply to some kinds of source files only. Such an option is
 * visible and enabled, but is left out of the tool's common flags: the compiler command-line
 * generator adds it to the command line of each source file it applies to.
 */
public abstract class SourceSpecificOptionApplicability implements IOptionApplicability
{
  /**
   * @return whether the option applies to the specified source file
   */
  public abstract boolean isApplicableTo(String sourceFileName);

  @Override
  public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    return false;
  }

  @Override
  public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    return true;
  }

  @Override
  public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option)
  {
    return true;
  }
}
