/*
 * Stores per-project key/value settings in an XML file named by SETTINGS_FILE_NAME in the
 * project's root folder, and offers typed getters and setters over those raw string values. Every
 * typed accessor goes through get or set, which load the whole file once per project into an
 * in-memory map cached on the shared INSTANCE. A set only changes that cached map, and
 * saveSettings writes the full map back to disk, either at once or later when the caller passes
 * false for saveImmediately. Sets, maps and lists are flattened into one string with comma, equals
 * and semicolon separators, so values holding those characters must be escaped. The cache entry
 * for a project is dropped when the project is unloaded, so the next access rereads the file.
 */
package com.ti.ccs.project.settings;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.model.ProjectStateMonitor.IListener;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProduct.ExecutableAction;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.targetdb.SystemSetupWriter;
import com.ti.ccs.targetdb.SystemSetupWriter.SetupItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectSettings {
	
	/**
	 * Version of the running IDE, with its major number shifted up by CCS_VARIANT_NUMERAL so that
	 * tags written by this variant can be told apart from tags with variant numeral 0.
	 */
	public static final com.ti.ccs.project.Version CCS_VERSION;
	static {
		// Fails with a NullPointerException if the named bundle is not installed, because
		// getBundle then returns null.
		Version v = Platform.getBundle("com.ti.ccs").getVersion();
		// CCS_VARIANT_NUMERAL can be read before its declaration because a static final int with a
		// constant initializer is a compile-time constant. For example, a bundle version with
		// major 3, minor 2 and micro 1 gives 53.2.1.
		CCS_VERSION = com.ti.ccs.project.Version.parse(String.format("%d.%d.%d", ProjectSettings.CCS_VARIANT_NUMERAL+v.getMajor(), v.getMinor(), v.getMicro()));
	}
	
	public static final int CCS_VARIANT_NUMERAL = 50;
	public static final String CCS_VARIANT_NAME = "Theia-based";
	/**
	 * File name relative to the project location. loadSettings and saveSettings both resolve it
	 * against the project's file-system location.
	 */
	public static final String SETTINGS_FILE_NAME = ".ccsproject";
	
	/**
	 * The ID__ constants are element names in the settings file and keys in the cached map, so
	 * renaming one makes values already saved under the old name unreadable.
	 */
	private static final String ID__CCS_VARIANT = "ccsVariant";
	private static final String ID__CCS_VERSION = "ccsVersion";
	private static final String ID__DEVICE_FAMILY = "deviceFamily";
	private static final String ID__CONNECTION = "connection";
	private static final String ID__DEFAULT_CONFIGURATION = "defaultConfiguration";
	private static final String ID__EXECUTABLE_ACTIONS = "executableActions";
	private static final String ID__ORIGIN = "origin";
	private static final String ID__ORIGINAL_NAME = "originalName";
	private static final String ID__TEMPLATE_PROPERTIES = "templateProperties";
	private static final String ID__FILES_TO_OPEN = "filesToOpen";
	private static final String ID__ACTIVE_TARGET_CONFIGURATION = "activeTargetConfiguration";
	private static final String ID__IS_TARGET_CONFIGURATION_MANUAL = "isTargetConfigurationManual";
	private static final String ID__CREATE_SLAVE_PROJECTS = "createSlaveProjects";
	private static final String ID__IGNORE_DEFAULT_DEVICE_SETTINGS = "ignoreDefaultDeviceSettings";
	private static final String ID__IGNORE_DEFAULT_CCS_SETTINGS = "ignoreDefaultCCSSettings";
	private static final String ID__DECLARED_IMPORTS = "declaredImports";
	private static final String ID__DEFINED_EXPORTS = "definedExports";
	private static final String ID__SOURCE_LOOKUP_PATH = "sourceLookupPath";
	private static final String ID__CONVERTED_VIRTUAL_RESOURCES = "convertedVirtualResources";
	private static final String ID__BUILD_OUTPUT_LOG = "buildOutputLog";
	
	/**
	 * Prefixes that mark how an executable action entry is encoded. See getExecutableActions and
	 * setExecutableActions.
	 */
	private static final String ATTR__REF = "@ref:";
	private static final String ATTR__NAME = "@name:";
	private static final String ATTR__TRIGGER = "@trigger:";
	
	/**
	 * Shared instance that owns the settings cache. Its constructor registers the unload listener,
	 * so a single instance keeps one cache per project.
	 */
	public static final ProjectSettings INSTANCE;
	static {
		INSTANCE = new ProjectSettings();
	}
	
	/**
	 * Writes both the variant tag and the version. With saveImmediately set, each set that changes
	 * a value writes the file separately, and a set that changes nothing returns without saving.
	 */
	public static void tagWithCurrentCCSVersion(IProject project, boolean saveImmediately) {
		ProjectSettings.INSTANCE.set(project, ProjectSettings.ID__CCS_VARIANT, ProjectSettings.composeCurrentCCSVariantTag(), saveImmediately);
		ProjectSettings.INSTANCE.set(project, ProjectSettings.ID__CCS_VERSION, ProjectSettings.CCS_VERSION.toString(), saveImmediately);
	}
	
	public String getCCSVariantTag(IProject project) {
		String variant = get(project, ID__CCS_VARIANT);
		// Projects with no variant tag get numeral 0, so getAdjustedCCSVersion leaves their
		// version unchanged.
		if (variant == null)
			variant = "0:Eclipse-based";
		return variant;
	}
	
	public static String composeCurrentCCSVariantTag() {
		return String.format("%d:%s", CCS_VARIANT_NUMERAL, CCS_VARIANT_NAME);
	}
	
	public static int extractCCSVariantNumeral(String ccsVariantTag) {
		// For "50:Theia-based" this returns 50. A tag without ':' makes indexOf return -1, and
		// substring(0, -1) then throws StringIndexOutOfBoundsException. A non-numeric prefix
		// throws NumberFormatException.
		return Integer.parseInt(ccsVariantTag.substring(0, ccsVariantTag.indexOf(':')));
	}
	
	public static String extractCCSVariantName(String ccsVariantTag) {
		// Returns the text after the first ':'. A tag without ':' gives indexOf -1, so the whole
		// tag is returned.
		return ccsVariantTag.substring(1+ccsVariantTag.indexOf(':'));
	}
	
	public com.ti.ccs.project.Version getCCSVersionTag(IProject project) {
		// When no tag is stored, the version falls back to the oldest version tag found across the
		// managed build configurations, and then to a fixed default.
		com.ti.ccs.project.Version version = com.ti.ccs.project.Version.parse(get(project, ID__CCS_VERSION));
		if (version == null) {
			IManagedProject mProject = ProjectCoreUtils.getManagedProject(project);
			if (mProject != null) {
				com.ti.ccs.project.Version oldestMBSVersion = null;
				for (IConfiguration configuration : mProject.getConfigurations()) {
					com.ti.ccs.project.Version mbsVersion = ProjectCoreUtils.getCCSMBSVersionTag(configuration);
					// Keeps the minimum. Configurations with no tag are skipped, so the result
					// stays null only if none of them has a tag.
					if ((mbsVersion != null) && ((oldestMBSVersion == null) || mbsVersion.isOlderThan(oldestMBSVersion)))
						oldestMBSVersion = mbsVersion;
				}
				version = oldestMBSVersion;
			}
		}
		// The ZERO constant is treated like a missing tag and replaced with the 4.0.0 default.
		if ((version == null) || (version == com.ti.ccs.project.Version.ZERO)) {
			version = com.ti.ccs.project.Version.parse("4.0.0");
		}
		return version;
	}
	
	// Removes the numeral of the given CCS variant from the major part of the given CCS version tag.
	public static com.ti.ccs.project.Version getAdjustedCCSVersion(com.ti.ccs.project.Version ccsVersionTag, String ccsVariantTag) {
		// For example, 53.2.1 with variant tag "50:Theia-based" gives 3.2.1, while a tag with
		// numeral 0 leaves the version as it is.
		return com.ti.ccs.project.Version.parse(String.format("%d.%d.%d",
			(ccsVersionTag.major - extractCCSVariantNumeral(ccsVariantTag)),
			ccsVersionTag.minor,
			ccsVersionTag.micro
		));
	}
	
	public static String getOrigin(IProject project) {
		return INSTANCE.get(project, ID__ORIGIN);
	}
	
	public static boolean setOrigin(IProject project, String value, boolean saveImmediately) {
		String valueString = null;
		// An origin equal to the project's own location is stored as null, which removes the key
		// from the file on the next save. So the origin is only recorded when the project came
		// from somewhere else.
		if ((value != null) && !value.equals(project.getLocation().toString()))
			valueString = value;
		return INSTANCE.set(project, ID__ORIGIN, valueString, saveImmediately);
	}
	
	public static String getOriginalName(IProject project) {
		return INSTANCE.get(project, ID__ORIGINAL_NAME);
	}
	
	public static boolean setOriginalName(IProject project, String value, boolean saveImmediately) {
		return INSTANCE.set(project, ID__ORIGINAL_NAME, value, saveImmediately);
	}
	
	public CCStudioCoreTypes.DeviceFamily getDeviceFamily(IProject project) {
		ISAFamily isaFamily = getISAFamily(project);
		if (isaFamily == null)
			return null;
		return isaFamily.toCommonType();
	}
	
	public static ISAFamily getISAFamily(IProject project) {
		// The stored value is the family id written by setISAFamily. ISAFamily.getInstance maps it
		// back, including when no value is stored.
		return ISAFamily.getInstance(INSTANCE.get(project, ID__DEVICE_FAMILY));
	}
	
	public static boolean setISAFamily(IProject project, ISAFamily family, boolean saveImmediately) {
		return INSTANCE.set(project, ID__DEVICE_FAMILY, (family != null) ? family.getId() : null, saveImmediately);
	}
	
	public static SetupItem getConnection(IProject project) {
		// The connection file is stored relative to the base directory (see setConnection), so
		// here it is turned back into an absolute path before the system setup is searched.
		String connectionFilePath = PathManager.toAbsolute(INSTANCE.get(project, ID__CONNECTION), PathManager.INSTANCE.getCCSBaseDir());
		return SystemSetupWriter.getInstance().findConnection(connectionFilePath);
	}
	
	public static boolean setConnection(IProject project, SetupItem connection, boolean saveImmediately) {
		String connectionFilePath = (connection == null) ? null : PathManager.toRelative(connection.fileName, PathManager.INSTANCE.getCCSBaseDir());
		return INSTANCE.set(project, ID__CONNECTION, connectionFilePath, saveImmediately);
	}
	
	public static IConfiguration getDefaultBuildConfiguration(IProject project) {
		// Only the configuration name is stored, so a renamed configuration is no longer found by
		// this lookup.
		return ProjectCoreUtils.findBuildConfigurationByName(INSTANCE.get(project, ID__DEFAULT_CONFIGURATION), project);
	}
	
	public static boolean setDefaultBuildConfiguration(IProject project, IConfiguration configuration, boolean saveImmediately) {
		return INSTANCE.set(project, ID__DEFAULT_CONFIGURATION, (configuration != null) ? configuration.getName() : null, saveImmediately);
	}
	
	public static Map<String, ExecutableAction> getExecutableActions(IProject project) {
		Map<String, String> valueMap = INSTANCE.getMap(project, ID__EXECUTABLE_ACTIONS);
		if (valueMap == null)
			return Collections.emptyMap();
		
		Map<String, ExecutableAction> actionIndex = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : valueMap.entrySet()) {
			String id = e.getKey();
			String value = e.getValue();
			
			// For a reference entry the text after the prefix is the product id. It is resolved
			// against the active build configuration, and the entry is skipped whenever the
			// product or its action cannot be found.
			if (value.startsWith(ATTR__REF)) {
				ProductReference productRef = 
					ProjectCoreUtils.getProduct(
						value.substring(ATTR__REF.length()),
						ProjectCoreUtils.getActiveBuildConfiguration(project));
				if (productRef == null)
					continue;
				IProduct product = productRef.getProduct();
				if (product == null)
					continue;
				Map<String, ExecutableAction> productActions = product.getExecutableActions();
				if (productActions == null)
					continue;
				ExecutableAction action = productActions.get(id);
				if (action == null)
					continue;
				actionIndex.put(id, action);
			} else {
				// For a key such as "build|@name:Build All", id becomes "build" and name becomes
				// "Build All". Tokens with an unknown prefix are ignored, and without a name token
				// the name defaults to the id.
				String[] id_tokens = id.split("\\|"); //$NON-NLS-1$
				if (id_tokens.length > 1)
					id = id_tokens[0];
				String name = id;
				String trigger = null;
				for (int i = 1; i < id_tokens.length; ++i) {
					if (id_tokens[i].startsWith(ATTR__NAME))
						name = id_tokens[i].substring(ATTR__NAME.length());
					else if (id_tokens[i].startsWith(ATTR__TRIGGER))
						trigger = id_tokens[i].substring(ATTR__TRIGGER.length());
				}
				ExecutableAction action = new ExecutableAction(id, name, null);
				// Commands are split on ';' and blank ones are dropped. Each command is then
				// unescaped, so characters that setExecutableActions encoded come back.
				for (String command : value.split(";")) { //$NON-NLS-1$
					if ((command != null) && !(command = command.trim()).isEmpty())
						action.commands.add(unescape(command));
				}
				action.trigger = ExecutableAction.Trigger.fromString(trigger);
				actionIndex.put(id, action);
			}
		}
		return actionIndex;
	}
	
	/**
	 * Inverse of getExecutableActions. A null map stores null, which removes the setting from the
	 * saved file.
	 */
	public static boolean setExecutableActions(IProject project, Map<String, ExecutableAction> actions, boolean saveImmediately) {
		Map<String, String> valueMap = null;
		if (actions != null) {
			valueMap = new LinkedHashMap<String, String>();
			for (Map.Entry<String, ExecutableAction> e : actions.entrySet()) {
				String id = e.getKey();
				ExecutableAction action = e.getValue();
				// An action that came from a product is stored only as a reference to its origin,
				// so its commands are not copied into the settings file.
				if (action.origin != null) {
					valueMap.put(id, ATTR__REF + action.origin);
				} else {
					StringBuilder sb_id = new StringBuilder(id);
					// Name and trigger tokens are only appended when they differ from the defaults
					// that getExecutableActions applies: the id for the name, and no token for the
					// MANUAL trigger.
					if (!action.name.equals(action.id))
						sb_id.append("|" + ATTR__NAME + action.name);
					if ((action.trigger != null) && (action.trigger != ExecutableAction.Trigger.MANUAL))
						sb_id.append("|" + ATTR__TRIGGER + action.trigger.toString());
					StringBuilder sb_commands = new StringBuilder();
					for (String command : action.commands)
						sb_commands.append(escape(command) + ";"); //$NON-NLS-1$
					// Drops the trailing ';', so "a;b;" is stored as "a;b".
					if (sb_commands.length() >= 1)
						sb_commands.setLength(sb_commands.length()-1);
					valueMap.put(sb_id.toString(), sb_commands.toString());
				}
			}
		}
		return INSTANCE.set(project, ID__EXECUTABLE_ACTIONS, valueMap, saveImmediately);
	}
	
	public static Set<IFile> getFilesToOpen(IProject project) {
		String valueString = INSTANCE.get(project, ID__FILES_TO_OPEN);
		if (valueString == null)
			return Collections.emptySet();
		Set<IFile> value = new LinkedHashSet<IFile>();
		// Paths are project-relative and comma-separated. Files that no longer exist in the
		// workspace are left out of the result.
		for (String entry : valueString.split(",")) { //$NON-NLS-1$
			if ((entry != null) && !(entry = entry.trim()).isEmpty()) {
				IFile file = project.getFile(Path.fromOSString(entry));
				if (file.exists())
					value.add(file);
			}
		}
		return value;
	}
	
	public static boolean setFilesToOpen(IProject project, Set<IFile> files, boolean saveImmediately) {
		String valueString = null;
		if (files != null) {
			StringBuilder sb = new StringBuilder();
			for (IFile file : files)
				sb.append(file.getProjectRelativePath().toString()+",");
			if (sb.length() >= 1)
				sb.setLength(sb.length()-1);
			valueString = sb.toString();
		}
		return INSTANCE.set(project, ID__FILES_TO_OPEN, valueString, saveImmediately);
	}
	
	/**
	 * Parses "path::(k=v;k2=v2;),path2::(...)" into path and inner property map. Outer entries
	 * without exactly one "::" are dropped, and so are inner pairs that do not split into exactly
	 * two parts on '='.
	 */
	public static Map<IPath, Map<String, String>> getConvertedVirtualResources(IProject project) {
		String valueString = INSTANCE.get(project, ID__CONVERTED_VIRTUAL_RESOURCES);
		if (valueString == null)
			return Collections.emptyMap();
		Map<IPath, Map<String, String>> value = new LinkedHashMap<IPath, Map<String, String>>();
		for (String entry : valueString.split(",")) { //$NON-NLS-1$
			if ((entry != null) && !(entry = entry.trim()).isEmpty()) {
				String[] keyValue = entry.split("::");
				if (keyValue.length == 2) {
					IPath projectRelativePath = Path.fromOSString(keyValue[0]);
					
					// All parentheses are stripped from the inner part, so a key or value
					// containing '(' or ')' loses those characters.
					String rawValue = keyValue[1].replace("(", "").replace(")", "");
					Map<String,String> innerMap = new LinkedHashMap<String, String>();
					for (String innerEntry: rawValue.split(";")) {
						if ((innerEntry != null) && !(innerEntry = innerEntry.trim()).isEmpty()) {
							String[] innerKeyValue = innerEntry.split("=");
							if (innerKeyValue.length == 2) {
								String innerKey = innerKeyValue[0];
								String innerValue = innerKeyValue[1];
								innerMap.put(innerKey, innerValue);
							}
						}					
					}
					
					value.put(projectRelativePath, innerMap);
				}
			}
		}
		return value;
	}
	public static boolean setConvertedVirtualResources(IProject project, Map<IPath, Map<String, String>> value) {
		String valueString = null;
		if (value != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<IPath, Map<String, String>> outerEntry : value.entrySet()) {
				IPath projectRelativePath = outerEntry.getKey();
				Map<String, String> innerMap = outerEntry.getValue();
			
				// For one path "src/a" with inner map {k=v}, this builds "src/a::(k=v;)". Entries
				// are joined with ',' and the last comma is trimmed below.
				sb.append(projectRelativePath.toPortableString()).append("::(");
				
				for(Map.Entry<String, String> innerEntry : innerMap.entrySet()) {
					String innerKey = innerEntry.getKey();
					String innerValue = innerEntry.getValue();
					
					sb.append(innerKey).append('=').append(innerValue).append(';');
				}
				
				sb.append(')').append(',');				
			}
			if (sb.length() >= 1)
				sb.setLength(sb.length() - 1);
			valueString = sb.toString();			
		}
		// Unlike most setters here, this one always saves immediately.
		return INSTANCE.set(project, ID__CONVERTED_VIRTUAL_RESOURCES, valueString, true);		
	}
	
	public static IPath getBuildOutputLog(IProject project) {
		String setting = INSTANCE.get(project, ID__BUILD_OUTPUT_LOG);
		// A stored value that is blank after trimming is treated the same as no value, and null is
		// returned.
		if ((setting != null) && !(setting = setting.trim()).isEmpty())
			return XTIPath.fromOSString(setting);
		return null;
	}
	
	public static boolean setBuildOutputLog(IProject project, XTIPath path) {
		return INSTANCE.set(project, ID__BUILD_OUTPUT_LOG, (path != null) ? path.toString() : null, true);
	}
	public static IPath getActiveTargetConfiguration(IProject project) {
		String setting = INSTANCE.get(project, ID__ACTIVE_TARGET_CONFIGURATION);
		// A blank or missing value yields null, so callers cannot tell an empty setting apart from
		// an unset one.
		if ((setting != null) && !(setting = setting.trim()).isEmpty())
			return Path.fromOSString(setting);
		return null;
	}
	
	public static boolean setActiveTargetConfiguration(IProject project, IPath path) {
		return INSTANCE.set(project, ID__ACTIVE_TARGET_CONFIGURATION, (path != null) ? path.toString() : null, true);
	}
	
	public static boolean isTargetConfigurationManual(IProject project) {
		String setting = INSTANCE.get(project, ID__IS_TARGET_CONFIGURATION_MANUAL);
		// Fall back to the legacy setting name
		if (setting == null)
			setting = INSTANCE.get(project, "isTargetManual");  //$NON-NLS-1$
		// Boolean.parseBoolean returns false for null or any text other than "true" (ignoring
		// case), so an absent setting means false.
		return Boolean.parseBoolean(setting);
	}
	
	public static boolean setIsTargetConfigurationManual(IProject project, boolean isManual) {
		return INSTANCE.set(project, ID__IS_TARGET_CONFIGURATION_MANUAL, Boolean.toString(isManual), true);
	}
	
	public static Set<String> getCreateSlaveProjects(IProject project) {
		// Asks for null on absence, so callers can tell an unset directive list apart from an
		// empty one.
		return INSTANCE.getSet(project, ID__CREATE_SLAVE_PROJECTS, true);
	}
	
	public static boolean setCreateSlaveProjects(IProject project, Set<String> directives, boolean saveImmediately) {
		return INSTANCE.set(project, ID__CREATE_SLAVE_PROJECTS, directives, saveImmediately);
	}
	
	public Map<String, String> getTemplateProperties(IProject project) {
		return getMap(project, ID__TEMPLATE_PROPERTIES);
	}
	
	public boolean setTemplateProperties(IProject project, Map<String, String> value) {
		return set(project, ID__TEMPLATE_PROPERTIES, value, true);
	}
	
	public boolean getIgnoreDefaultDeviceSettings(IProject project) {
		return Boolean.parseBoolean(get(project, ID__IGNORE_DEFAULT_DEVICE_SETTINGS));
	}
	
	public boolean setIgnoreDefaultDeviceSettings(IProject project, boolean value, boolean saveImmediately) {
		return set(project, ID__IGNORE_DEFAULT_DEVICE_SETTINGS, Boolean.toString(value), saveImmediately);
	}
	
	public boolean getIgnoreDefaultCCSSettings(IProject project) {
		return Boolean.parseBoolean(get(project, ID__IGNORE_DEFAULT_CCS_SETTINGS));
	}
	
	public boolean setIgnoreDefaultCCSSettings(IProject project, boolean value, boolean saveImmediately) {
		return set(project, ID__IGNORE_DEFAULT_CCS_SETTINGS, Boolean.toString(value), saveImmediately);
	}
	
	public Set<String> getDeclaredImports(IProject project) {
		return getSet(project, ID__DECLARED_IMPORTS, true);
	}
	
	public boolean setDeclaredImports(IProject project, Set<String> value) {
		return set(project, ID__DECLARED_IMPORTS, value, true);
	}
	
	public Map<String, String> getDefinedExports(IProject project) {
		return getMap(project, ID__DEFINED_EXPORTS, true);
	}
	
	public boolean setDefinedExports(IProject project, Map<String, String> value) {
		return set(project, ID__DEFINED_EXPORTS, value, true);
	}
	
	public Set<IPath> getSourceLookupPath(IProject project, boolean resolveLocations) {
		// Uses the variant that never returns null, so the LinkedList copy always has a collection
		// to copy.
		List<String> value = new LinkedList<String>(getSet(project, ID__SOURCE_LOOKUP_PATH));
		if (resolveLocations) {
			IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
			// Macro expansion happens only when an active configuration exists. Otherwise entries
			// are kept as stored.
			if (configuration != null)
				value = ProjectCoreUtils.expandMacros(value, configuration);
		}
		Set<IPath> sourceLookupPath = new LinkedHashSet<IPath>();
		for (String entry: value)
			sourceLookupPath.add(XTIPath.fromOSString(entry));
		return sourceLookupPath;
	}
	
	public boolean setSourceLookupPath(IProject project, Set<IPath> sourceLookupPath) { 
		Set<String> valueSet = null;
		if (sourceLookupPath != null) {
			valueSet = new LinkedHashSet<String>();
			for (IPath entry: sourceLookupPath)
				valueSet.add(entry.toString());
		}
		return set(project, ID__SOURCE_LOOKUP_PATH, valueSet, true);
	}
	
	public Set<String> getSet(IProject project, String propertyId) {
		return getSet(project, propertyId, false);
	}
	
	/**
	 * Splits on ',' and trims each token. Blank tokens are dropped and duplicates collapse, while
	 * insertion order is kept.
	 */
	public Set<String> getSet(IProject project, String propertyId, boolean allowNullReturnValue) {
		String property = get(project, propertyId);
		if (property == null)
			return (allowNullReturnValue) ? null : Collections.<String>emptySet();
		Set<String> value = new LinkedHashSet<String>();
		for (String s_token : property.split(",")) { //$NON-NLS-1$
			if ((s_token != null) && !(s_token = s_token.trim()).isEmpty())
				value.add(s_token);
		}
		return value;
	}
	
	public Map<String, String> getMap(IProject project, String propertyId) {
		return getMap(project, propertyId, false);
	}
	
	public Map<String, String> getMap(IProject project, String propertyId, boolean allowNullReturnValue) {
		String property = get(project, propertyId);
		if (property == null)
			return (allowNullReturnValue) ? null : Collections.<String, String>emptyMap();
		Map<String, String> value = new LinkedHashMap<String, String>();
		for (String s_pair : property.split(",")) { //$NON-NLS-1$
			if ((s_pair != null) && !(s_pair = s_pair.trim()).isEmpty()) {
				// A limit of 2 keeps any later '=' in the value: "a=b=c" becomes key "a" and value
				// "b=c". Pairs without '=' are dropped.
				String[] pair = s_pair.split("=", 2); //$NON-NLS-1$
				if (pair.length == 2)
					value.put(pair[0], pair[1]);
			}
		}
		return value;
	}
	
	public String get(IProject project, String propertyId) {
		// An inaccessible project, a null project or a project that is not of the required kind
		// all return null, the same as an absent key.
		if ((project != null) && project.isAccessible()) {
			// Holds the instance lock so that loading and reading the cache cannot interleave with
			// a set or a save on another thread.
			synchronized (this) {
				Map<String, String> settings = loadSettings(project);
				if (settings == null)
					return null;
				return settings.get(propertyId);
			}
		}
		return null;
	}
	
	public boolean set(IProject project, String propertyId, Set<String> value, boolean saveImmediately) {
		String valueString = null;
		if (value != null) {
			StringBuilder sb = new StringBuilder();
			// Entries are joined with ',', so an entry that itself contains a comma comes back
			// split into several entries through getSet.
			for (String entry : value)
				sb.append(entry+",");
			if (sb.length() >= 1)
				sb.setLength(sb.length()-1);
			valueString = sb.toString();
		}
		return set(project, propertyId, valueString, saveImmediately);
	}
	
	public boolean set(IProject project, String propertyId, Map<String, String> value, boolean saveImmediately) {
		String valueString = null;
		if (value != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : value.entrySet())
				sb.append(entry.getKey()+"="+entry.getValue()+","); //$NON-NLS-1$ //$NON-NLS-2$
			if (sb.length() >= 1)
				sb.setLength(sb.length()-1);
			valueString = sb.toString();
		}
		return set(project, propertyId, valueString, saveImmediately);
	}
	
	/**
	 * Returns true only when the cached value actually changed. An equal value, including null to
	 * null, returns false and causes no save.
	 */
	public boolean set(IProject project, String propertyId, String value, boolean saveImmediately) {
		if ((project != null) && project.isAccessible()) {
			synchronized (this) {
				Map<String, String> settings = loadSettings(project);
				if (settings == null)
					return false;
				
				String currentValue = settings.get(propertyId);
				if ((currentValue == null) ? (value == null) : (currentValue.equals(value)))
					return false;
				// A null value is kept as a key mapped to null. saveSettings skips null values, so
				// the setting disappears from the file.
				settings.put(propertyId, value);
			}
			// Saving runs after the lock is released, and saveSettings takes the lock itself. With
			// saveImmediately false, the change lives only in the cache until some later save.
			if (saveImmediately)
				saveSettings(project);
			return true;
		}
		return false;
	}
	
	private Map<String, String> loadSettings(IProject project) {
		// Non-qualifying projects get no cache entry, and get and set treat them as having no
		// settings.
		if (!ProjectCoreUtils.isCCSProject(project))
			return null;
		
		synchronized (this) {
			Map<String, String> settings = cache.get(project);
			if (settings != null)
				return settings;

			// The empty map is cached before the file is read. A missing or unparsable file
			// therefore leaves an empty cached map, and the file is not reread until the project
			// is unloaded.
			cache.put(project, settings = new LinkedHashMap<String, String>());
			File settingsFile = project.getLocation().append(SETTINGS_FILE_NAME).toFile();

			if (!settingsFile.exists()) {
				return settings;
			}
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs from the settings file
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder parser = factory.newDocumentBuilder();
				Document document = parser.parse(settingsFile);
				Node node;
				// Find 'projectOptions' node
				for (node = document.getFirstChild(); (node != null); node = node.getNextSibling()) {
					if (node.getNodeName().equalsIgnoreCase("projectOptions")) //$NON-NLS-1$
						break;
				}
				if (node != null) {
					NodeList children = node.getChildNodes();
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);
						// Each child element becomes one entry, with the element name as the key
						// and its value attribute as the value. A later element with the same name
						// replaces an earlier one.
						if (child instanceof Element) {
							String value = ((Element) child).getAttribute("value"); //$NON-NLS-1$
							if (value == null) {
								value = ""; //$NON-NLS-1$
							}
							settings.put(child.getNodeName(), value);
						}
					}
				}
			} catch (Exception e) {
				ProjectCorePlugin.log(e);
			}
			return settings;
		}
	}

	public void saveSettings(IProject project) {
		// Only writes when the project qualifies and the file can be made writable. Otherwise it
		// returns silently and the cached changes stay unsaved.
		if (!ProjectCoreUtils.isCCSProject(project))
			return;
		
		IFile settingsResource = project.getFile(SETTINGS_FILE_NAME);
		if (!ProjectCoreUtils.ensureFilesWritable(settingsResource))
			return;

		synchronized (this) {
			File settingsFile = project.getLocation().append(SETTINGS_FILE_NAME).toFile();
			
			Map<String, String> settings = cache.get(project);
			// No cached map means the settings were never loaded, so there is nothing to write and
			// the file on disk is left as it is.
			if (settings == null)
				return;
			
			FileWriter f = null;
			try {
				// Overwrites the whole file from the cached map, so any content in the file that
				// was not loaded into the cache is lost.
				f = new FileWriter(settingsFile, StandardCharsets.UTF_8);
				f.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"); //$NON-NLS-1$
				f.write("<?ccsproject version=\"1.0\"?>\n"); //$NON-NLS-1$
				f.write("<projectOptions>\n"); //$NON-NLS-1$
				for (Entry<String, String> e : settings.entrySet()) {
					String id = e.getKey();
					String value = e.getValue();
					if ((id != null) && (value != null)) {
						// '&' has to be replaced first. Otherwise the '&' in the entities added by
						// the later replacements would be escaped a second time.
						value = value.replaceAll("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
						value = value.replaceAll("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
						value = value.replaceAll(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
						value = value.replaceAll("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$
						value = value.replaceAll("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
						f.write("\t<"+id+" value=\""+value+"\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				f.write("</projectOptions>\n"); //$NON-NLS-1$
			} catch(IOException e) {
				ProjectCorePlugin.log(e);
			} finally {
				if (f != null) {
					try {
						f.close();
					} catch(IOException ex) {}
				}
			}
		}
		
		try {
			// The file is written through java.io, behind the workspace's back, so the resource is
			// refreshed to let the workspace see the new content.
			if (settingsResource != null)
				settingsResource.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch(CoreException e) {}
	}
	
	/**
	 * Used for executable action commands. The setter escapes and getExecutableActions unescapes
	 * in the same order, so "a=b" is stored as "a@eqb".
	 */
	private static String escape(String s) {
		s = s.replaceAll("=", "@eq"); //$NON-NLS-1$ //$NON-NLS-2$
		s = s.replaceAll(",", "@cm"); //$NON-NLS-1$ //$NON-NLS-2$
		s = s.replaceAll(";", "@cl"); //$NON-NLS-1$ //$NON-NLS-2$
		return s;
	}
	
	private static String unescape(String s) {
		s = s.replaceAll("@eq", "="); //$NON-NLS-1$ //$NON-NLS-2$
		s = s.replaceAll("@cm", ","); //$NON-NLS-1$ //$NON-NLS-2$
		s = s.replaceAll("@cl", ";"); //$NON-NLS-1$ //$NON-NLS-2$
		return s;
	}
	
	protected ProjectSettings() {
		super();
		
		// Dropping the cache entry on unload makes the next access reload the settings from disk,
		// instead of reusing a map from before the project was closed.
		ProjectStateMonitor.INSTANCE.addListener(new IListener.Impl() {
			@Override
			public void onProjectUnloaded(IProject project) throws CoreException {
				cache.remove(project);
			}
		});
	}
	
	/**
	 * Maps each project to its loaded settings. Entries are added in loadSettings, read in
	 * saveSettings and removed by the unload listener.
	 */
	private final Map<IProject, Map<String, String>> cache = new HashMap<IProject, Map<String, String>>();
}
