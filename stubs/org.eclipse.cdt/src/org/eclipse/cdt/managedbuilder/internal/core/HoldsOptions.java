/* Stand-in for Eclipse CDT's HoldsOptions (org.eclipse.cdt.managedbuilder.internal.core): the options of a tool, tool-chain or builder. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.w3c.dom.Element;

public abstract class HoldsOptions extends BuildObject implements IHoldsOptions {
	protected final List<Option> options = new ArrayList<>();

	protected abstract IHoldsOptions getSuperHolder();

	protected void loadOptions(IManagedConfigElement element) {
		for (IManagedConfigElement child : element.getChildren("option")) //$NON-NLS-1$
			options.add(new Option(this, child));
	}

	public IOption createOption(IOption superClass, String optionId, String optionName, boolean isExtensionElement) {
		Option option = new Option(this, superClass, optionId, optionName, isExtensionElement);
		options.add(option);
		return option;
	}

	protected void serializeOptions(Element element) {
		for (Option option : options)
			option.serialize(element);
	}

	protected void resolveOptions() {
		for (Option option : options)
			option.resolveReferences();
	}

	/* the inherited objects, each replaced by the own object that overrides it, followed by the other own objects */
	protected static <T> List<T> inherit(T[] inherited, List<? extends T> own, UnaryOperator<T> superOf) {
		List<T> result = new ArrayList<>(Arrays.asList(inherited));
		for (T object : own) {
			int index = -1;
			for (T s = superOf.apply(object); s != null && index == -1; s = superOf.apply(s))
				index = result.indexOf(s);
			if (index == -1)
				result.add(object);
			else
				result.set(index, object);
		}
		return result;
	}

	@Override
	public IOption[] getOptions() {
		IHoldsOptions superHolder = getSuperHolder();
		IOption[] inherited = superHolder != null ? superHolder.getOptions() : new IOption[0];
		List<IOption> result = inherit(inherited, options, IOption::getSuperClass);
		// as in CDT, an own option also overrides an inherited one derived from its super-class
		for (Option option : options)
			search: for (IOption i : inherited)
				for (IOption o = i; o != null && option.getSuperClass() != null; o = o.getSuperClass())
					if (o == option.getSuperClass() && result.contains(i)) {
						result.remove(option);
						result.set(result.indexOf(i), option);
						break search;
					}
		return result.toArray(new IOption[0]);
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		for (IOption option : getOptions())
			for (IOption o = option; o != null; o = o.getSuperClass())
				if (optionId.equals(o.getId()))
					return option;
		return null;
	}
}
