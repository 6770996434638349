/* Stand-in for Eclipse CDT's InputType (org.eclipse.cdt.managedbuilder.internal.core): an inputType of a tool. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;
import org.w3c.dom.Element;

public class InputType extends BuildObject implements IInputType {
	private final ITool parent;
	private IInputType superClass;
	private List<String> sourceExtensions;
	private String buildVariable;
	private Boolean multipleOfType;
	private IManagedDependencyGeneratorType dependencyGenerator;
	private final List<IAdditionalInput> additionalInputs = new ArrayList<>();

	public InputType(ITool parent, IManagedConfigElement element) {
		this.parent = parent;
		load(element);
		String sources = element.getAttribute("sources"); //$NON-NLS-1$
		if (sources != null)
			sourceExtensions = Arrays.asList(sources.split(",")); //$NON-NLS-1$
		buildVariable = element.getAttribute("buildVariable"); //$NON-NLS-1$
		String multiple = element.getAttribute("multipleOfType"); //$NON-NLS-1$
		if (multiple != null)
			multipleOfType = Boolean.valueOf(multiple);
		dependencyGenerator = (IManagedDependencyGeneratorType) createClass(element, "dependencyCalculator"); //$NON-NLS-1$
		for (IManagedConfigElement child : element.getChildren("additionalInput")) //$NON-NLS-1$
			additionalInputs.add(new AdditionalInput(child.getAttribute("paths"), child.getAttribute("kind"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public InputType(ITool parent, IInputType superClass, String id, String name, boolean isExtensionElement) {
		this.parent = parent;
		this.superClass = superClass;
		init(id, name, isExtensionElement);
	}

	public void resolveReferences() {
		if (superClassId != null && superClass == null)
			for (ITool t = parent.getSuperClass(); t != null && superClass == null; t = t.getSuperClass())
				for (IInputType type : t.getInputTypes())
					if (superClassId.equals(type.getId()))
						superClass = type;
	}

	void serialize(Element parent) {
		Element element = serialize(parent, "inputType", superClass); //$NON-NLS-1$
		set(element, "sources", sourceExtensions != null ? String.join(",", sourceExtensions) : null); //$NON-NLS-1$ //$NON-NLS-2$
		set(element, "buildVariable", buildVariable); //$NON-NLS-1$
		set(element, "multipleOfType", multipleOfType); //$NON-NLS-1$
		for (IAdditionalInput input : additionalInputs)
			((AdditionalInput) input).serialize(element);
	}

	@Override
	public IAdditionalInput createAdditionalInput(String paths) {
		IAdditionalInput input = new AdditionalInput(paths, null);
		additionalInputs.add(input);
		return input;
	}

	public IInputType getSuperClass() {
		return superClass;
	}

	public List<String> getSourceExtensions() {
		return sourceExtensions != null || !(superClass instanceof InputType) ? sourceExtensions
				: ((InputType) superClass).getSourceExtensions();
	}

	@Override
	public IAdditionalInput[] getAdditionalInputs() {
		return additionalInputs.isEmpty() && superClass != null ? superClass.getAdditionalInputs()
				: additionalInputs.toArray(new IAdditionalInput[0]);
	}

	public IManagedDependencyGeneratorType getDependencyGenerator() {
		return dependencyGenerator != null || !(superClass instanceof InputType) ? dependencyGenerator
				: ((InputType) superClass).getDependencyGenerator();
	}

	@Override
	public String getBuildVariable() {
		return buildVariable != null || superClass == null ? buildVariable : superClass.getBuildVariable();
	}

	@Override
	public boolean getMultipleOfType() {
		if (multipleOfType != null)
			return multipleOfType;
		return superClass != null && superClass.getMultipleOfType();
	}

	@Override
	public void setMultipleOfType(boolean multiple) {
		multipleOfType = multiple;
	}

	@Override
	public boolean isSourceExtension(ITool tool, String ext) {
		List<String> extensions = getSourceExtensions();
		// The tool argument is ignored here, and only the listed sources extensions are matched.
		// CDT also takes extensions from the input type's source content types.
		return extensions != null && ext != null && extensions.contains(ext);
	}
}
