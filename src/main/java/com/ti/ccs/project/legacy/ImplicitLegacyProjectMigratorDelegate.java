/*
 * Upgrades projects made with older build-model versions in three passes, one `migrate` overload
 * each, and each pass returns whether it changed anything. The project pass adds the CCS nature
 * and an ISA family if they are missing. For tags older than 70.0.0 it also repoints linked
 * resources and path variables that start with WORKSPACE_LOC to CCS_WORKSPACE_DIR. The
 * configuration pass fixes the builder path and turns project-only path variables into build
 * variables. It rewrites obsolete variable references from OBSOLETE_VAR_NAME_MAPPING in build
 * variables, build steps and tool options, then runs TI, SysConfig or GNU toolchain fixes. The
 * resource-configuration pass runs the tool-option, SysConfig and TI compiler helpers on one
 * resource's tools against its parent configuration.
 */
package com.ti.ccs.project.legacy;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.core.resources.CCSNature;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectSettings;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.core.internal.resources.ProjectVariableProviderManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Migrates projects, configurations and resource configurations created
 * with older build model versions to the current build model.
 */
public class ImplicitLegacyProjectMigratorDelegate extends ImplicitLegacyProjectMigrator.IDelegate.Impl {
	/**
	 * Keys are matched only inside the strings built by createMacroRef, and each value replaces
	 * its key in that same wrapped form. The LinkedHashMap applies the replacements in the order
	 * they are put below. String.replace is case-sensitive, so WORKSPACE_LOC and workspace_loc
	 * need separate entries.
	 */
	public static final Map<String, String> OBSOLETE_VAR_NAME_MAPPING = new LinkedHashMap<String, String>();

	static {
		OBSOLETE_VAR_NAME_MAPPING.put("WorkspaceDirPath", "CCS_WORKSPACE_DIR");
		OBSOLETE_VAR_NAME_MAPPING.put("WORKSPACE_LOC", "CCS_WORKSPACE_DIR");
		OBSOLETE_VAR_NAME_MAPPING.put("workspace_loc", "CCS_WORKSPACE_DIR");
		OBSOLETE_VAR_NAME_MAPPING.put("PARENT_LOC", "CCS_WORKSPACE_DIR");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean migrate(IManagedProject mProject, Version ccsVersionTag) throws CoreException {

		// The Eclipse project that owns the managed project; its path variable manager is used
		// both by the visitor and by the path-variable loop.
		IProject project = mProject.getOwner().getProject();

		IPathVariableManager pathVariableManager = project.getPathVariableManager();

		// A one-element array lets the anonymous visitor set the flag, because captured locals
		// must be effectively final. Only relinking sets it; adding the nature, setting the ISA
		// family and rewriting path variables do not change the return value.
		final boolean[] changesMade = new boolean[] { false };

		// The nature is added only when ensureFilesWritable reports the project description file
		// writable; otherwise this step is skipped without error.
		if (!project.hasNature("com.ti.ccstudio.core.ccsNature")) {
			IFile projectDescriptionFile = project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME);
			if (ProjectCoreUtils.ensureFilesWritable(projectDescriptionFile)) {
				CCSNature.addTo(project);
			}
		}

		// An existing ISA family is left as it is; one is derived from the project only when none
		// is stored.
		if (ProjectSettings.getISAFamily(project) == null) {
			ProjectSettings.setISAFamily(project, ProjectCoreUtils.getISAFamily(project), true);
		}

		if (ccsVersionTag.isOlderThan(Version.parse("70.0.0"))) {
			// Relink linked resources located under WORKSPACE_LOC to CCS_WORKSPACE_DIR
			project.accept(new IResourceVisitor() {
				@Override
				public boolean visit(IResource resource) throws CoreException {

					// Returning false stops the visitor from entering generated resources and
					// anything below them.
					if (ProjectCoreUtils.isGeneratedResource(resource)) {
						return false;
					}

					// Only linked resources with a raw location are considered. The URI's path is
					// taken, converted to OS form and then to the user-editable form, so a
					// variable prefix shows up as the first path element.
					if (resource.isLinked() && resource.getRawLocationURI() != null) {
						Path location = Path
								.of(pathVariableManager.convertToUserEditableFormat(
										org.eclipse.core.runtime.Path.fromPortableString(resource.getRawLocationURI().getPath()).toOSString(),
										true));

						URI newLocationUri = null;

						// If the editable location is WORKSPACE_LOC/libs/x.c, the tail libs/x.c is
						// put under CCS_WORKSPACE_DIR. The result, CCS_WORKSPACE_DIR/libs/x.c, is
						// converted back to a raw location for the new link.
						if ("WORKSPACE_LOC".equals(location.subpath(0, 1).toString())) {
							newLocationUri = ProjectCoreUtils
									.asURI(pathVariableManager
											.convertFromUserEditableFormat(
													Path.of("CCS_WORKSPACE_DIR").resolve(location.subpath(1, location.getNameCount())).toString(), true));
						}

						// REPLACE lets createLink overwrite the existing link. ALLOW_MISSING_LOCAL
						// lets it succeed even when the target does not exist on disk.
						if (newLocationUri != null) {
							if (resource.getType() == IResource.FILE) {
								((IFile) resource).createLink(newLocationUri, IResource.ALLOW_MISSING_LOCAL | IResource.REPLACE, null);
							}
							else if (resource.getType() == IResource.FOLDER) {
								((IFolder) resource).createLink(newLocationUri, IResource.ALLOW_MISSING_LOCAL | IResource.REPLACE, null);
							}
							changesMade[0] = true;
						}
					}

					// Files have no children, so the walk descends only into containers.
					return resource.getType() != IResource.FILE;
				}
			});

			// Project path variables get the same WORKSPACE_LOC-to-CCS_WORKSPACE_DIR rewrite. Here
			// the editable form is not in location format, and the first segment is compared to
			// the macro reference rather than the bare name.
			for (String variableName : pathVariableManager.getPathVariableNames()) {
				URI locationUri = pathVariableManager.getURIValue(variableName);

				if (locationUri != null) {
					IPath location = XTIPath
							.fromOSString(pathVariableManager.convertToUserEditableFormat(
									org.eclipse.core.runtime.Path.fromPortableString(locationUri.getPath()).toOSString(), false));

					URI newLocationUri = null;

					// A value whose first segment is the WORKSPACE_LOC reference keeps its
					// remaining segments, placed after a CCS_WORKSPACE_DIR reference. Other values
					// are left untouched.
					if (ProjectCoreUtils.createMacroRef("WORKSPACE_LOC").equals(location.segment(0))) {
						newLocationUri = ProjectCoreUtils
								.asURI(XTIPath.fromOSString(ProjectCoreUtils.createMacroRef("CCS_WORKSPACE_DIR")).append(location.removeFirstSegments(1)));
					}

					if (newLocationUri != null) {
						pathVariableManager.setURIValue(variableName, newLocationUri);
					}
				}
			}
		}

		return changesMade[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean migrate(IConfiguration configuration, IManagedProject project, Version ccsMBSVersionTag) throws CoreException {
        // The configuration description is the scope in which build variables are read and created
        // below.
        ICConfigurationDescription cd = ManagedBuildManager.getDescriptionForConfiguration(configuration);
		// The workspace-level manager is used to exclude variables that are not defined by the
		// project alone.
		IPathVariableManager globalPathVariableManager = ResourcesPlugin.getWorkspace().getPathVariableManager();
		IPathVariableManager pathVariableManager = project.getOwner().getProject().getPathVariableManager();
		IUserVarSupplier buildVariableManager = CCorePlugin.getUserVarSupplier();

		boolean changesMade = false;

		try {
			// The builder path and the derived flag are handled only for configurations using
			// managed build.
			if (configuration.isManagedBuildOn()) {
				// The cast to the internal Builder gives access to the stored build path
				// attribute. Any value that does not mention BuildDirectory, including null, is
				// replaced by a reference to that variable.
				Builder builder = (Builder) configuration.getEditableBuilder();
				String buildPath = builder.getBuildPathAttribute();
				if (buildPath == null || !buildPath.contains("BuildDirectory")) {
					builder.setBuildPath(ProjectCoreUtils.createMacroRef("BuildDirectory"));
					changesMade = true;
				}

				IFolder buildFolder = ProjectCoreUtils.getBuildFolder(configuration);
				// Marking the build folder derived does not set changesMade.
				if (buildFolder.exists() && !buildFolder.isDerived()) {
					buildFolder.setDerived(true, null);
				}
			}

			if (ccsMBSVersionTag.isOlderThan(Version.parse("70.0.0"))) {
				{
					// Collect the names of the build variables defined for this configuration,
					// so that path variables with the same name are not turned into build variables.
					Set<String> projectDefinedBuildVariableNames = new HashSet<String>();

					// Names already defined as build variables for this configuration; path
					// variables with these names are not converted.
					for (ICdtVariable variable : buildVariableManager.getMacros(cd)) {
						projectDefinedBuildVariableNames.add(variable.getName());
					}

					// Collect the project path variables, excluding workspace path variables and
					// those supplied by project variable providers.
					Set<String> projectDefinedPathVariableNames = new LinkedHashSet<String>(Arrays.asList(pathVariableManager.getPathVariableNames()));

					// Names also defined in the workspace are not treated as project-defined.
					projectDefinedPathVariableNames.removeAll(Arrays.asList(globalPathVariableManager.getPathVariableNames()));

					// For each variable provider, the names it reports for the workspace root are
					// dropped. Any name that starts with the provider's name is also dropped: a
					// provider named X removes X as well as X_1.
					for (ProjectVariableProviderManager.Descriptor d : ProjectVariableProviderManager.getDefault().getDescriptors()) {
						String[] systemPathVariableNames = d.getVariableNames(d.getName(), ResourcesPlugin.getWorkspace().getRoot());

						if (systemPathVariableNames != null) {
							for (String systemPathVariableName : systemPathVariableNames) {
								projectDefinedPathVariableNames.remove(systemPathVariableName);
							}
						}

						// Iterator.remove is used so entries can be deleted while the set is being
						// walked without a ConcurrentModificationException.
						for (Iterator<String> nameIterator = projectDefinedPathVariableNames.iterator(); nameIterator.hasNext();) {
							String projectDefinedPathVariableName = nameIterator.next();

							if (projectDefinedPathVariableName.startsWith(d.getName())) {
								nameIterator.remove();
							}
						}
					}

					// A variable is converted only if it is user-defined, not defined in the
					// workspace, and not already a build variable. This keeps existing build
					// variables from being overwritten.
					for (String variableName : projectDefinedPathVariableNames) {
						if (pathVariableManager.isUserDefined(variableName)
								&& !globalPathVariableManager.isDefined(variableName)
								&& !projectDefinedBuildVariableNames.contains(variableName)) {
							URI valueUri = pathVariableManager.getURIValue(variableName);

							if (valueUri != null) {
								// The stored URI path is shown in user-editable form and saved as
								// a VALUE_PATH_ANY build variable of the same name in this
								// configuration.
								String valueString = XTIPath.fromOSString(pathVariableManager.convertToUserEditableFormat(valueUri.getPath(), false)).toString();

								buildVariableManager.createMacro(variableName, ICdtVariable.VALUE_PATH_ANY, valueString, cd);

								changesMade = true;
							}
						}
					}
				}

				// Replace references to obsolete variable names in build variables with their
				// current equivalents.
				for (ICdtVariable variable : buildVariableManager.getMacros(cd)) {
					// List-valued and single-valued types are rewritten separately; a variable of
					// any other value type is left as it is.
					switch (variable.getValueType()) {
					case ICdtVariable.VALUE_TEXT_LIST:
					case ICdtVariable.VALUE_PATH_FILE_LIST:
					case ICdtVariable.VALUE_PATH_DIR_LIST:
					case ICdtVariable.VALUE_PATH_ANY_LIST: {
						// The entries are changed in place in this array, which is then written
						// back with createMacro under the same name and type.
						String[] value = variable.getStringListValue();
						boolean value_migrated = false;

						for (int i = 0; i < value.length; ++i) {
							String entry = value[i];
							String entry_migrated = entry;

							// Each entry goes through every mapping in order. An entry that
							// references workspace_loc followed by /lib becomes a reference to
							// CCS_WORKSPACE_DIR followed by /lib.
							for (Map.Entry<String, String> e : OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
								entry_migrated = entry_migrated.replace(ProjectCoreUtils.createMacroRef(e.getKey()),
										ProjectCoreUtils.createMacroRef(e.getValue()));
							}

							// The flag is set only when at least one entry changed, so unchanged
							// variables are not recreated.
							if (!entry_migrated.equals(entry)) {
								value[i] = entry_migrated;
								value_migrated = true;
							}
						}

						if (value_migrated) {
							buildVariableManager.createMacro(variable.getName(), variable.getValueType(), value, cd);

							changesMade = true;
						}

						break;
					}

					case ICdtVariable.VALUE_TEXT:
					case ICdtVariable.VALUE_PATH_FILE:
					case ICdtVariable.VALUE_PATH_DIR:
					case ICdtVariable.VALUE_PATH_ANY: {
						// The single value gets the same chain of replacements and is recreated
						// only if it differs.
						String value = variable.getStringValue();
						String value_migrated = value;

						for (Map.Entry<String, String> e : OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
							value_migrated = value_migrated.replace(ProjectCoreUtils.createMacroRef(e.getKey()), ProjectCoreUtils.createMacroRef(e.getValue()));
						}

						if (!value_migrated.equals(value)) {
							buildVariableManager.createMacro(variable.getName(), variable.getValueType(), value_migrated, cd);

							changesMade = true;
						}

						break;
					}
					}
				}

				{
					// Replace references to obsolete variable names in the pre-build step with
					// their current equivalents.
					String preBuildStep = configuration.getPrebuildStep();
					// The pre-build command line gets the same substitutions and is stored back
					// only if it changed.
					String preBuildStep_migrated = preBuildStep;

					for (Map.Entry<String, String> e : OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
						preBuildStep_migrated = preBuildStep_migrated.replace(ProjectCoreUtils.createMacroRef(e.getKey()),
								ProjectCoreUtils.createMacroRef(e.getValue()));
					}

					if (!preBuildStep_migrated.equals(preBuildStep)) {
						configuration.setPrebuildStep(preBuildStep_migrated);

						changesMade = true;
					}
				}

				{
					// Replace references to obsolete variable names in the post-build step with
					// their current equivalents.
					String postBuildStep = configuration.getPostbuildStep();
					// The post-build step is handled exactly like the pre-build step.
					String postBuildStep_migrated = postBuildStep;

					for (Map.Entry<String, String> e : OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
						postBuildStep_migrated = postBuildStep_migrated.replace(ProjectCoreUtils.createMacroRef(e.getKey()),
								ProjectCoreUtils.createMacroRef(e.getValue()));
					}

					if (!postBuildStep_migrated.equals(postBuildStep)) {
						configuration.setPostbuildStep(postBuildStep_migrated);

						changesMade = true;
					}
				}
			}

			// Every tool in the tool chain is passed through migrateToolOptions, which applies its
			// own version check. The |= keeps a true result from any earlier step.
			for (ITool tool : configuration.getToolChain().getTools()) {
				changesMade |= migrateToolOptions(tool, configuration, ccsMBSVersionTag);
			}

			// The SysConfig tool, if the tool chain has one, gets its own flag migration.
			ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());

			if (sysConfigTool != null) {
				changesMade |= migrateSysConfigToolOptions(sysConfigTool, configuration, ccsMBSVersionTag);
			}

			// The TI and GNU branches exclude each other; a tool chain that is neither gets no
			// toolchain-specific migration.
			if (ProjectCoreUtils.isUsingTIToolChain(configuration)) {
				String postBuildStep = configuration.getPostbuildStep();

				// Every occurrence of the spelled-out hex tool path in the post-build step is
				// replaced by the single ${CG_TOOL_HEX} reference.
				if (postBuildStep.contains("${CG_TOOL_ROOT}/bin/hex${CG_TOOL_SUFFIX}")) {
					configuration.setPostbuildStep(postBuildStep.replace("${CG_TOOL_ROOT}/bin/hex${CG_TOOL_SUFFIX}", "${CG_TOOL_HEX}"));

					changesMade = true;
				}

				ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());

				if (compilerTool != null) {
					changesMade |= migrateTICompilerOptions(compilerTool, configuration, ccsMBSVersionTag);
				}

				ITool linkerTool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());

				if (linkerTool != null) {
					changesMade |= migrateTILinkerOptions(linkerTool, configuration, ccsMBSVersionTag);
				}
			}
			else if (ProjectCoreUtils.isUsingGNUToolChain(configuration)) {
				// The GNU fix applies only to tags older than 6.1.3, and only when the compiler
				// and linker both exist along with their path options.
				if (ccsMBSVersionTag.isOlderThan(Version.parse("6.1.3"))) {
					ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());
					ITool linkerTool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());

					if (compilerTool != null && linkerTool != null) {
						IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
						IOption searchPathOption = ProjectCoreUtils.getSearchPathOption(linkerTool);

						if (includePathOption != null && searchPathOption != null) {
							for (String includePathEntry : ((List<String>) includePathOption.getValue())) {
								// Entries are unquoted before the suffix test. When the linker
								// search path is updated, the entry is added as it was stored,
								// still in its original quoted form.
								if (ProjectCoreUtils.unquote(includePathEntry).endsWith("/msp430/include_gcc")) {
									boolean requiresMigration = true;

									for (String searchPathEntry : ((List<String>) searchPathOption.getValue())) {
										if (ProjectCoreUtils.unquote(searchPathEntry).endsWith("/msp430/include_gcc")) {
											requiresMigration = false;

											break;
										}
									}

									if (requiresMigration) {
										// The LinkedHashSet keeps the existing search path order,
										// appends the include entry at the end and drops
										// duplicates.
										Set<String> value = new LinkedHashSet<String>((List<String>) searchPathOption.getValue());

										value.add(includePathEntry);

										ProjectCoreUtils.setBuildOption(linkerTool, searchPathOption, value.toArray(new String[value.size()]));

										changesMade = true;

										IPath linkerCommandFilePath = ProjectCoreUtils.getLinkerCommandFile(configuration);
		
										// The EMPTY path is compared by identity, so only that
										// exact instance is treated as having no command file.
										if (linkerCommandFilePath != null && linkerCommandFilePath != org.eclipse.core.runtime.Path.EMPTY) {
											// The session property marks the command file as
											// already patched, so the INCLUDE line is not appended
											// twice in one session. Eclipse session properties are
											// not kept across restarts.
											QualifiedName qn = new QualifiedName(getClass().getName(), "MIGRATED");
		
											IFile linkerCommandFile = project.getOwner().getProject().getFile(linkerCommandFilePath);

											if (linkerCommandFile.exists() && linkerCommandFile.getSessionProperty(qn) == null) {
												Device device = ProjectCoreUtils.getDevice(configuration);
		
												if (device != null) {
													// The device's include location must hold a file at
													// the same relative path as the command file. It
													// must also hold a sibling named with a _symbols
													// suffix before the extension.
													IPath includeLocation = device.getIncludeLocation(ProjectAttributes.createFrom(configuration));
		
													if (includeLocation.append(linkerCommandFilePath).toFile().isFile()) {
														// For cmd/app.ld the referenced name is
														// cmd/app_symbols.ld, and the appended line is
														// INCLUDE cmd/app_symbols.ld followed by a newline.
														final String referencedFileName = linkerCommandFilePath.removeFileExtension() + "_symbols."
																+ linkerCommandFilePath.getFileExtension();

														if (includeLocation.append(referencedFileName).toFile().isFile() && ProjectCoreUtils.ensureFilesWritable(linkerCommandFile)) {
															final String additionalLine = "INCLUDE " + referencedFileName + "\n";

															// The line is encoded with the platform default
															// charset and appended with no update flags.
															linkerCommandFile.appendContents(new ByteArrayInputStream(additionalLine.getBytes()), 0, null);

															linkerCommandFile.setSessionProperty(qn, Boolean.TRUE);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (BuildException bx) {
			// A BuildException is logged and not rethrown. The method then returns whatever
			// changesMade held when the exception was thrown.
			ProjectCorePlugin.log(null, bx);
		}

		return changesMade;
	}

	@Override
	public boolean migrate(IResourceConfiguration resConfiguration, IManagedProject mProject, Version ccsMBSVersionTag) throws CoreException {
		// The tools belong to the resource configuration, but the helpers receive the parent
		// configuration.
		IConfiguration configuration = resConfiguration.getParent();

		boolean changesMade = false;

		try {
			// Each tool of the resource configuration goes through the same version-gated
			// reference rewrite as in the configuration pass.
			for (ITool tool : resConfiguration.getTools()) {
				changesMade |= migrateToolOptions(tool, configuration, ccsMBSVersionTag);
			}

			ITool parentSysConfigTool = ProjectCoreUtils.getSysConfigTool(configuration.getToolChain());

			if (parentSysConfigTool != null) {
				// The resource's own SysConfig tool is found as the first of its tools whose
				// superclass id matches the parent configuration's SysConfig tool.
				ITool sysConfigTool = ProjectCoreUtils.getFirstToolBySuperClassId(resConfiguration.getTools(), parentSysConfigTool.getId());

				if (sysConfigTool != null) {
					changesMade |= migrateSysConfigToolOptions(sysConfigTool, configuration, ccsMBSVersionTag);
				}
			}

			// Only the TI compiler is migrated per resource; linker and GNU fixes are left to the
			// configuration pass.
			if (ProjectCoreUtils.isUsingTIToolChain(configuration)) {
				ITool parentCompilerTool = ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());

				if (parentCompilerTool != null) {
					ITool compilerTool = ProjectCoreUtils.getFirstToolBySuperClassId(resConfiguration.getTools(), parentCompilerTool.getId());

					if (compilerTool != null) {
						changesMade |= migrateTICompilerOptions(compilerTool, configuration, ccsMBSVersionTag);
					}
				}
			}
		}
		catch (BuildException bx) {
			ProjectCorePlugin.log(null, bx);
		}

		return changesMade;
	}

	private boolean migrateToolOptions(ITool tool, IConfiguration configuration, Version ccsMBSVersionTag) throws BuildException {
		boolean changesMade = false;

		if (ccsMBSVersionTag.isOlderThan(Version.parse("70.0.0"))) {
			for (IOption option : tool.getOptions()) {
				// Only options held by this tool itself are rewritten, so values inherited from a
				// superclass tool are not copied into the tool.
				if (option.getOptionHolder() == tool) {
					if (option.getBasicValueType() == IOption.STRING) {
						String value = (String) option.getValue();
						String value_migrated = value;

						for (Map.Entry<String, String> e : OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
							value_migrated = value_migrated.replace(ProjectCoreUtils.createMacroRef(e.getKey()),
									ProjectCoreUtils.createMacroRef(e.getValue()));
						}

						if (!value_migrated.equals(value)) {
							ProjectCoreUtils.setBuildOption(tool, option, value_migrated);

							changesMade = true;
						}
					}
					else if (option.getBasicValueType() == IOption.STRING_LIST) {
						List<String> value = (List<String>) option.getValue();
						// A fresh list of rewritten entries is compared element by element with
						// the original; the option is written only if an entry changed.
						List<String> value_migrated = new LinkedList<String>();

						for (String entry : value) {
							String entry_migrated = entry;

							for (Map.Entry<String, String> e : OBSOLETE_VAR_NAME_MAPPING.entrySet()) {
								entry_migrated = entry_migrated.replace(ProjectCoreUtils.createMacroRef(e.getKey()),
										ProjectCoreUtils.createMacroRef(e.getValue()));
							}

							value_migrated.add(entry_migrated);
						}

						if (!value_migrated.equals(value)) {
							ProjectCoreUtils.setBuildOption(tool, option, value_migrated);

							changesMade = true;
						}
					}
				}
			}
		}

		return changesMade;
	}

	/**
	 * For tags older than 70.0.0, flags in OTHER_FLAGS are moved into the dedicated PACKAGE, PART,
	 * CONTEXT and COMPILER options. Entries that match none of these flags stay in OTHER_FLAGS in
	 * their original order.
	 */
	private boolean migrateSysConfigToolOptions(ITool sysConfigTool, IConfiguration configuration, Version ccsMBSVersionTag) throws BuildException {
		boolean changesMade = false;

		if (ccsMBSVersionTag.isOlderThan(Version.parse("70.0.0"))) {
			IOption otherFlagsOption = ProjectCoreUtils.getOptionByTag(sysConfigTool, "OTHER_FLAGS");

			if (otherFlagsOption != null) {
				List<String> value = (List<String>) otherFlagsOption.getValue();
				List<String> value_migrated = new LinkedList<String>();

				for (String entry : value) {
					// matches needs the whole entry to fit, so a flag followed by whitespace and
					// more text qualifies, but a bare --package does not. An entry of -p LQFP
					// splits into -p and LQFP. A matched entry is dropped from OTHER_FLAGS even
					// when the target option is missing. If a flag appears more than once, the
					// last value wins.
					if (entry.matches("--package\\s.+") || entry.matches("-p\\s.+")) {
						String[] pair = entry.split("\\s+", 2);

						if (pair.length == 2) {
							IOption packageOption = ProjectCoreUtils.getOptionByTag(sysConfigTool, "PACKAGE");

							if (packageOption != null) {
								ProjectCoreUtils.setBuildOption(sysConfigTool, packageOption, pair[1]);
								changesMade = true;
							}
						}
					}
					else if (entry.matches("--part\\s.+") || entry.matches("-r\\s.+")) {
						String[] pair = entry.split("\\s+", 2);

						if (pair.length == 2) {
							IOption partOption = ProjectCoreUtils.getOptionByTag(sysConfigTool, "PART");

							if (partOption != null) {
								ProjectCoreUtils.setBuildOption(sysConfigTool, partOption, pair[1]);
								changesMade = true;
							}
						}
					}
					else if (entry.matches("--context\\s.+") || entry.matches("-e\\s.+")) {
						String[] pair = entry.split("\\s+", 2);

						if (pair.length == 2) {
							IOption partOption = ProjectCoreUtils.getOptionByTag(sysConfigTool, "CONTEXT");

							if (partOption != null) {
								ProjectCoreUtils.setBuildOption(sysConfigTool, partOption, pair[1]);
								changesMade = true;
							}
						}
					}
					else if (entry.matches("--compiler\\s.+") || entry.matches("-c\\s.+")) {
						String[] pair = entry.split("\\s+", 2);

						if (pair.length == 2) {
							IOption partOption = ProjectCoreUtils.getOptionByTag(sysConfigTool, "COMPILER");

							if (partOption != null) {
								ProjectCoreUtils.setBuildOption(sysConfigTool, partOption, pair[1]);
								changesMade = true;
							}
						}
					}
					else {
						value_migrated.add(entry);
					}
				}

				// OTHER_FLAGS is rewritten only if at least one entry was moved out.
				if (!value_migrated.equals(value)) {
					ProjectCoreUtils.setBuildOption(sysConfigTool, otherFlagsOption, value_migrated);
					changesMade = true;
				}
			}
		}

		return changesMade;
	}

	private boolean migrateTICompilerOptions(ITool compilerTool, IConfiguration configuration, Version ccsMBSVersionTag) throws BuildException {
		boolean changesMade = false;

		if (ccsMBSVersionTag.isOlderThan(Version.parse("5.1.0.01"))) {
			IOption debuggingModelOption = ProjectCoreUtils.getDebuggingModelOption(compilerTool);

			if (debuggingModelOption != null && !(compilerTool.getParent() instanceof IResourceConfiguration)
					&& debuggingModelOption.getOptionHolder() != compilerTool) {
				ProjectCoreUtils.setBuildOption(compilerTool, debuggingModelOption, "*.SYMDEBUG__DWARF");
				changesMade = true;
			}
		}

		if (ccsMBSVersionTag.isOlderThan(Version.parse("4.0.1"))) {
			IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);

			// For resource configurations only options held by the tool itself are migrated
			if (includePathOption != null && (!(compilerTool.getParent() instanceof IResourceConfiguration)
					|| includePathOption.getOptionHolder() == compilerTool)) {
				// The reference comes first and existing entries follow without duplicates. An
				// include path of a followed by that reference becomes the reference followed by
				// a.
				Set<String> value = new LinkedHashSet<String>();
				value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include"));
				value.addAll((List<String>) includePathOption.getValue());
				ProjectCoreUtils.setBuildOption(compilerTool, includePathOption, value.toArray(new String[value.size()]));
				changesMade = true;
			}
		}

		return changesMade;
	}

	private boolean migrateTILinkerOptions(ITool linkerTool, IConfiguration configuration, Version ccsMBSVersionTag) throws BuildException {
		boolean changesMade = false;

		if (ccsMBSVersionTag.isOlderThan(Version.parse("5.5.0"))) {
			IOption xmlLinkInfoOption = ProjectCoreUtils.getXMLLinkInfoOption(linkerTool);

			if (xmlLinkInfoOption != null) {
				// If the XML link info value forms an empty path, it is set from the artifact
				// name: artifact app gives app_linkInfo.xml.
				if (org.eclipse.core.runtime.Path.fromOSString((String) xmlLinkInfoOption.getValue()).isEmpty()) {
					ProjectCoreUtils.setBuildOption(linkerTool, xmlLinkInfoOption, configuration.getArtifactName() + "_linkInfo.xml");
					changesMade = true;
				}
			}
		}

		if (ccsMBSVersionTag.isOlderThan(Version.parse("4.0.1"))) {
			IOption searchPathOption = ProjectCoreUtils.getSearchPathOption(linkerTool);

			if (searchPathOption != null) {
				// The lib reference and then the include reference are placed ahead of the
				// existing search path entries, with duplicates dropped. The option is rewritten,
				// and changesMade set, whenever the option exists.
				Set<String> value = new LinkedHashSet<String>();
				value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "lib"));
				value.add(ProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include"));
				value.addAll((List<String>) searchPathOption.getValue());

				ProjectCoreUtils.setBuildOption(linkerTool, searchPathOption, value.toArray(new String[value.size()]));
				changesMade = true;
			}
		}

		return changesMade;
	}
}
