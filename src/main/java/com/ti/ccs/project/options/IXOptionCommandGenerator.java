/*
 * Adds parseValue, which takes an option and an argument string and returns an Object.
 */
package com.ti.ccs.project.options;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCommandGenerator;

public interface IXOptionCommandGenerator extends IOptionCommandGenerator
{
  Object parseValue(IOption option, String argString);
}
