/* Stand-in for Eclipse CDT's AdditionalInput (org.eclipse.cdt.managedbuilder.internal.core): an additionalInput of an inputType. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.w3c.dom.Element;

public class AdditionalInput implements IAdditionalInput {
	/* buildDefinitions kind names, indexed by kind */
	private static final List<String> KINDS = Arrays.asList(null, null, "additionalinput", "additionaldependency", //$NON-NLS-1$ //$NON-NLS-2$
			"additionalinputdependency"); //$NON-NLS-1$

	private String paths;
	private int kind;

	public AdditionalInput(String paths, String kind) {
		this.paths = paths;
		this.kind = kind == null ? KIND_ADDITIONAL_INPUT_DEPENDENCY : KINDS.indexOf(kind);
	}

	void serialize(Element parent) {
		Element element = BuildObject.child(parent, "additionalInput"); //$NON-NLS-1$
		BuildObject.set(element, "paths", paths); //$NON-NLS-1$
		BuildObject.set(element, "kind", KINDS.get(kind)); //$NON-NLS-1$
	}

	@Override
	public String[] getPaths() {
		return paths == null ? new String[0] : paths.split(";"); //$NON-NLS-1$
	}

	@Override
	public int getKind() {
		return kind;
	}

	@Override
	public void setKind(int kind) {
		this.kind = kind;
	}
}
