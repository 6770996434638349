/* Stand-in for Eclipse CDT's Option (org.eclipse.cdt.managedbuilder.internal.core): an option of the build model, its value inherited along the super-class chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedConfigElement;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.IOptionCommandGenerator;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.OptionContextData;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.w3c.dom.Element;

public class Option extends BuildObject implements IOption {
	/* buildDefinitions valueType names, indexed by value type */
	private static final List<String> VALUE_TYPES = Arrays.asList("boolean", "enumerated", "string", "stringList", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"includePath", "definedSymbols", "libs", "userObjs", null, "libPaths"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final List<String> BROWSE_TYPES = Arrays.asList("none", "file", "directory"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final IHoldsOptions holder;
	private IOption superClass;
	private Integer valueType;
	private Integer browseType;
	private Object value;
	private Object defaultValue;
	private String command;
	private String commandFalse;
	/* enumerated values: { id, name, command } */
	private List<String[]> enumValues;
	private String defaultEnumId;
	private IOptionApplicability applicabilityCalculator;
	private IOptionCommandGenerator commandGenerator;
	private IManagedOptionValueHandler valueHandler;
	private String valueHandlerExtraArgument;

	public Option(IHoldsOptions holder, IManagedConfigElement element) {
		this.holder = holder;
		load(element);
		String type = element.getAttribute("valueType"); //$NON-NLS-1$
		if (type != null)
			valueType = VALUE_TYPES.indexOf(type);
		String browse = element.getAttribute("browseType"); //$NON-NLS-1$
		if (browse != null)
			browseType = BROWSE_TYPES.indexOf(browse);
		command = element.getAttribute("command"); //$NON-NLS-1$
		commandFalse = element.getAttribute("commandFalse"); //$NON-NLS-1$
		IManagedConfigElement[] enums = element.getChildren("enumeratedOptionValue"); //$NON-NLS-1$
		if (enums.length > 0) {
			enumValues = new ArrayList<>();
			for (IManagedConfigElement e : enums) {
				enumValues.add(new String[] { e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("command") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (Boolean.parseBoolean(e.getAttribute("isDefault"))) //$NON-NLS-1$
					defaultEnumId = e.getAttribute("id"); //$NON-NLS-1$
			}
		}
		IManagedConfigElement[] listValues = element.getChildren("listOptionValue"); //$NON-NLS-1$
		if (listValues.length > 0) {
			List<String> list = new ArrayList<>();
			for (IManagedConfigElement v : listValues)
				list.add(v.getAttribute("value")); //$NON-NLS-1$
			value = list;
		} else if (!isExtensionElement && valueType != null && valueType >= STRING_LIST) {
			value = new ArrayList<String>(); // a list set empty in a project
		} else {
			value = element.getAttribute("value"); //$NON-NLS-1$
		}
		defaultValue = element.getAttribute("defaultValue"); //$NON-NLS-1$
		applicabilityCalculator = (IOptionApplicability) createClass(element, "applicabilityCalculator"); //$NON-NLS-1$
		commandGenerator = (IOptionCommandGenerator) createClass(element, "commandGenerator"); //$NON-NLS-1$
		valueHandler = (IManagedOptionValueHandler) createClass(element, "valueHandler"); //$NON-NLS-1$
		valueHandlerExtraArgument = element.getAttribute("valueHandlerExtraArgument"); //$NON-NLS-1$
		if (isExtensionElement)
			ManagedBuildManager.addExtensionOption(this);
	}

	public Option(IHoldsOptions holder, IOption superClass, String id, String name, boolean isExtensionElement) {
		this.holder = holder;
		this.superClass = superClass;
		init(id, name, isExtensionElement);
	}

	/* a value as the value type holds it: the value attribute of a boolean option becomes a Boolean */
	private Object typed(Object v) {
		try {
			return v instanceof String && getValueType() == BOOLEAN ? Boolean.valueOf((String) v) : v;
		} catch (BuildException e) {
			return v;
		}
	}

	public void resolveReferences() {
		if (superClassId != null && superClass == null)
			superClass = findSuperClass(superClassId, IOption.class, ManagedBuildManager::getExtensionOption);
	}

	/* the own value in the .cproject; a list as listOptionValue children, with its value type so that an empty list reads back */
	void serialize(Element parent) {
		Element element = serialize(parent, "option", superClass); //$NON-NLS-1$
		if (value instanceof List) {
			try {
				set(element, "valueType", VALUE_TYPES.get(getValueType())); //$NON-NLS-1$
			} catch (BuildException e) {
				// an option without a value type has no list value
			}
			for (Object v : (List<?>) value)
				set(child(element, "listOptionValue"), "value", v); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			set(element, "value", value); //$NON-NLS-1$
		}
	}

	@Override
	public IOption getSuperClass() {
		return superClass;
	}

	@Override
	public IHoldsOptions getOptionHolder() {
		return holder;
	}

	@Override
	public boolean isValid() {
		return superClassId == null || superClass != null;
	}

	@Override
	public String getName() {
		return name != null || superClass == null ? name : superClass.getName();
	}

	@Override
	public Object getValue() {
		Object v = value != null ? typed(value) : superClass != null ? superClass.getValue() : getDefaultValue();
		if (v == null) {
			try {
				switch (getValueType()) {
				case BOOLEAN:
					return Boolean.FALSE;
				case ENUMERATED:
					return getDefaultEnumId() != null ? getDefaultEnumId() : ""; //$NON-NLS-1$
				case STRING:
					return ""; //$NON-NLS-1$
				default:
					return new ArrayList<String>();
				}
			} catch (BuildException e) {
				return ""; //$NON-NLS-1$
			}
		}
		if (v instanceof List)
			return new ArrayList<Object>((List<?>) v);
		return v;
	}

	public void setValue(Object value) {
		// For an option of a project, CDT's setter also marks the option dirty and due for
		// rebuild. This stub only stores the value, turning a String array into a list.
		this.value = value instanceof String[] ? new ArrayList<>(Arrays.asList((String[]) value)) : value;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue != null || superClass == null ? typed(defaultValue) : superClass.getDefaultValue();
	}

	private String getDefaultEnumId() {
		return defaultEnumId != null || !(superClass instanceof Option) ? defaultEnumId
				: ((Option) superClass).getDefaultEnumId();
	}

	@Override
	public int getValueType() throws BuildException {
		if (valueType != null && valueType >= 0)
			return valueType;
		if (superClass == null)
			throw new BuildException("Bad value type for option " + id); //$NON-NLS-1$
		return superClass.getValueType();
	}

	@Override
	public int getBasicValueType() throws BuildException {
		int type = getValueType();
		return type == BOOLEAN || type == ENUMERATED || type == STRING ? type : STRING_LIST;
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		if (getValueType() != BOOLEAN)
			throw new BuildException("Option " + id + " is not of type boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		return (Boolean) getValue();
	}

	@Override
	public String getStringValue() throws BuildException {
		int type = getValueType();
		if (type != STRING && type != ENUMERATED)
			throw new BuildException("Option " + id + " is not of type string"); //$NON-NLS-1$ //$NON-NLS-2$
		return String.valueOf(getValue());
	}

	@Override
	public String[] getStringListValue() throws BuildException {
		if (getValueType() != STRING_LIST)
			throw new BuildException("Option " + id + " is not of type stringList"); //$NON-NLS-1$ //$NON-NLS-2$
		return toArray(getValue());
	}

	@Override
	public String[] getBasicStringListValue() throws BuildException {
		if (getBasicValueType() != STRING_LIST)
			throw new BuildException("Option " + id + " is not of a list type"); //$NON-NLS-1$ //$NON-NLS-2$
		return toArray(getValue());
	}

	private static String[] toArray(Object list) {
		return ((List<?>) list).stream().map(String::valueOf).toArray(String[]::new);
	}

	private List<String[]> getEnumValues() {
		return enumValues != null || !(superClass instanceof Option) ? enumValues : ((Option) superClass).getEnumValues();
	}

	/* the field 'field' of the enumerated value whose field 'key' equals 'value', or null */
	private String findEnum(int key, String value, int field) throws BuildException {
		if (getValueType() != ENUMERATED)
			throw new BuildException("Option " + id + " is not of type enumerated"); //$NON-NLS-1$ //$NON-NLS-2$
		if (getEnumValues() != null)
			for (String[] e : getEnumValues())
				if (e[key] != null && e[key].equals(value))
					return e[field];
		return null;
	}

	@Override
	public String[] getApplicableValues() {
		List<String[]> enums = getEnumValues();
		return enums == null ? new String[0] : enums.stream().map(e -> e[1]).toArray(String[]::new);
	}

	@Override
	public String getEnumCommand(String enumId) throws BuildException {
		String c = findEnum(0, enumId, 2);
		return c != null ? c : ""; //$NON-NLS-1$
	}

	@Override
	public String getEnumName(String enumId) throws BuildException {
		return findEnum(0, enumId, 1);
	}

	@Override
	public String getEnumeratedId(String enumName) throws BuildException {
		return findEnum(1, enumName, 0);
	}

	@Override
	public String getCommand() {
		return command != null || superClass == null ? command : superClass.getCommand();
	}

	@Override
	public String getCommandFalse() {
		return commandFalse != null || superClass == null ? commandFalse : superClass.getCommandFalse();
	}

	@Override
	public int getBrowseType() {
		if (browseType != null && browseType >= 0)
			return browseType;
		return superClass != null ? superClass.getBrowseType() : BROWSE_NONE;
	}

	@Override
	public IOptionApplicability getApplicabilityCalculator() {
		return applicabilityCalculator != null || superClass == null ? applicabilityCalculator
				: superClass.getApplicabilityCalculator();
	}

	@Override
	public IOptionCommandGenerator getCommandGenerator() {
		return commandGenerator != null || superClass == null ? commandGenerator : superClass.getCommandGenerator();
	}

	public IManagedOptionValueHandler getValueHandler() {
		return valueHandler != null || !(superClass instanceof Option) ? valueHandler : ((Option) superClass).getValueHandler();
	}

	public String getValueHandlerExtraArgument() {
		return valueHandlerExtraArgument != null || !(superClass instanceof Option) ? valueHandlerExtraArgument
				: ((Option) superClass).getValueHandlerExtraArgument();
	}

	@Override
	public IOptionContextData getOptionContextData(IHoldsOptions holder) {
		// In CDT, the context data also holds this option. This stub's context data carries only
		// the holder.
		return new OptionContextData(holder);
	}
}
