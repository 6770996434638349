/* Stand-in for Eclipse CDT's OutputType (org.eclipse.cdt.managedbuilder.internal.core): an outputType of a tool. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.w3c.dom.Element;

/**
 * Setting the names here changes only the field, while CDT's OutputType also marks itself dirty
 * and in need of a rebuild when the names change.
 */
public class OutputType extends BuildObject implements IOutputType {
	private final ITool parent;
	private IOutputType superClass;
	private String outputs;
	private String outputNames;
	private String outputPrefix;
	private String buildVariable;
	private String primaryInputTypeId;
	private Boolean primaryOutput;
	private IManagedOutputNameProvider nameProvider;

	public OutputType(ITool parent, IManagedConfigElement element) {
		this.parent = parent;
		load(element);
		outputs = element.getAttribute("outputs"); //$NON-NLS-1$
		outputNames = element.getAttribute("outputNames"); //$NON-NLS-1$
		outputPrefix = element.getAttribute("outputPrefix"); //$NON-NLS-1$
		buildVariable = element.getAttribute("buildVariable"); //$NON-NLS-1$
		primaryInputTypeId = element.getAttribute("primaryInputType"); //$NON-NLS-1$
		String primary = element.getAttribute("primaryOutput"); //$NON-NLS-1$
		if (primary != null)
			primaryOutput = Boolean.valueOf(primary);
		nameProvider = (IManagedOutputNameProvider) createClass(element, "nameProvider"); //$NON-NLS-1$
	}

	public OutputType(ITool parent, IOutputType superClass, String id, String name, boolean isExtensionElement) {
		this.parent = parent;
		this.superClass = superClass;
		init(id, name, isExtensionElement);
	}

	public void resolveReferences() {
		if (superClassId != null && superClass == null)
			for (ITool t = parent.getSuperClass(); t != null && superClass == null; t = t.getSuperClass())
				for (IOutputType type : t.getOutputTypes())
					if (superClassId.equals(type.getId()))
						superClass = type;
	}

	void serialize(Element parent) {
		Element element = serialize(parent, "outputType", superClass); //$NON-NLS-1$
		set(element, "outputs", outputs); //$NON-NLS-1$
		set(element, "outputNames", outputNames); //$NON-NLS-1$
		set(element, "outputPrefix", outputPrefix); //$NON-NLS-1$
		set(element, "buildVariable", buildVariable); //$NON-NLS-1$
		set(element, "primaryInputType", primaryInputTypeId); //$NON-NLS-1$
		set(element, "primaryOutput", primaryOutput); //$NON-NLS-1$
	}

	public IOutputType getSuperClass() {
		return superClass;
	}

	private OutputType sup() {
		return superClass instanceof OutputType ? (OutputType) superClass : null;
	}

	@Override
	public ITool getParent() {
		return parent;
	}

	@Override
	public IInputType getPrimaryInputType() {
		String typeId = getPrimaryInputTypeId();
		if (typeId != null)
			for (IInputType type : parent.getInputTypes())
				for (IInputType t = type; t != null; t = t instanceof InputType ? ((InputType) t).getSuperClass() : null)
					if (typeId.equals(t.getId()))
						return type;
		return null;
	}

	private String getPrimaryInputTypeId() {
		return primaryInputTypeId != null || sup() == null ? primaryInputTypeId : sup().getPrimaryInputTypeId();
	}

	public boolean isPrimaryOutput() {
		return primaryOutput != null ? primaryOutput : sup() != null && sup().isPrimaryOutput();
	}

	/* the extensions of the outputs */
	public String[] getOutputExtensions() {
		if (outputs != null)
			return outputs.split(","); //$NON-NLS-1$
		return sup() != null ? sup().getOutputExtensions() : new String[0];
	}

	public String getOutputPrefix() {
		return outputPrefix != null || sup() == null ? outputPrefix : sup().getOutputPrefix();
	}

	@Override
	public String[] getOutputNames() {
		if (outputNames != null)
			return outputNames.split(";"); //$NON-NLS-1$
		return superClass != null ? superClass.getOutputNames() : null;
	}

	@Override
	public void setOutputNames(String names) {
		outputNames = names;
	}

	@Override
	public IManagedOutputNameProvider getNameProvider() {
		return nameProvider != null || superClass == null ? nameProvider : superClass.getNameProvider();
	}

	@Override
	public String getBuildVariable() {
		return buildVariable != null || sup() == null ? buildVariable : sup().getBuildVariable();
	}

	@Override
	public void setBuildVariable(String variableName) {
		buildVariable = variableName;
	}
}
