/*
 * Adds generateCommandPreview, which builds an option's command text using a variable substitutor.
 */
package com.ti.ccs.project.options;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;

public interface IXOptionCommandPreviewGenerator
{
  String generateCommandPreview(IOption option, IVariableSubstitutor macroSubstitutor);
}
