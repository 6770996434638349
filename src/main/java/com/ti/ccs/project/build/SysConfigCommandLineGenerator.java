package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.products.SysConfigProduct;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * <p>A command line generator helps generate additional command line arguments for SysConfig as it relates
 * to the build options, such as input scripts, resource allocation and the compiler.</p>
 */

public class SysConfigCommandLineGenerator extends ACommandLineGenerator
{
	private static final String TOK__VALUE = "${value}"; //$NON-NLS-1$

	@Override
	protected String[] processFlags(
		String[] flags,
		String[] inputResources,
		ITool tool,
		IFile inputFile,
		IPath inputFileLocation,
		boolean isInputFileGenerated,
		Map<String, Boolean> options
	) {
		IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
		SysConfigProduct sysConfigProduct = SysConfigProduct.getProduct(configuration);
		// Without a SysConfig product, the flags pass through unchanged and no input script,
		// resource allocation or compiler flag is added.
		if(sysConfigProduct == null) {
			return flags; // Abort
		}

		// Arrays.asList is fixed-size, so the flags are copied into a list that supports the add
		// and remove calls below. The caller's array is never modified.
		List<String> flagList = new LinkedList<String>(Arrays.asList(flags));

		// Input scripts run first because their position is computed relative to the leading
		// flags. The later steps only append at the end or remove matching flags.
		flags_insertInputScripts(
			inputFile,
			inputFileLocation,
			flagList,
			sysConfigProduct,
			tool,
			configuration
		);
		flags_insertResourceAllocation(
			flagList,
			sysConfigProduct,
			tool,
			configuration
		);
		flags_insertCompiler(
			flagList,
			sysConfigProduct,
			tool,
			configuration
		);

		return flagList.toArray(new String[flagList.size()]);
	}

	/**
	 * Inserts command line flags for input SysConfig scripts and any collaborating scripts.
	 * @param inputScriptFile The SysConfig script to build.
	 * @param inputScriptFileLocation The path to the SysConfig script to build.
	 * @param flagList The mutable list of command line flags to insert additional flags into.
	 * @param sysConfigProduct The SysConfig product.
	 * @param tool The SysConfig tool (whatever its superclass or subclass is does not really matter!).
	 * @param configuration The configuration (for which all the other parameters of this method presumably
	 * resolve to).
	 */
    private static void flags_insertInputScripts(
		IFile inputScriptFile,
		IPath inputScriptFileLocation,
		List<String> flagList,
		SysConfigProduct sysConfigProduct,
		ITool tool,
		IConfiguration configuration
	) {
		if(inputScriptFile == null) return;
		if(inputScriptFileLocation == null) return;

		// Older versions of SysConfig take the input script as a plain argument.
		if(sysConfigProduct.getVersion().isOlderThan(Version.parse("1.8.0"))) { //$NON-NLS-1$
			flagList.add(ProjectCoreUtils.quote(inputScriptFileLocation.toString()));
			return;
		}

		IOption inputScriptOption = ProjectCoreUtils.getOptionByTag(tool, "INPUT_SCRIPT"); //$NON-NLS-1$
		if(inputScriptOption == null) return;

		IOption optProducts = ProjectCoreUtils.getOptionByTag(tool, "PRODUCTS"); //$NON-NLS-1$
		IOption optBoard = ProjectCoreUtils.getOptionByTag(tool, "BOARD"); //$NON-NLS-1$
		IOption optDevice = ProjectCoreUtils.getOptionByTag(tool, "DEVICE"); //$NON-NLS-1$
		IOption optPackage = ProjectCoreUtils.getOptionByTag(tool, "PACKAGE"); //$NON-NLS-1$
		IOption optPart = ProjectCoreUtils.getOptionByTag(tool, "PART"); //$NON-NLS-1$

		// The input script goes right after the leading product/board/device/package/part flags.
		int insertionIndex = 0;
		// The loop stops at the first flag that matches none of the five options. If every flag
		// matches, insertionIndex ends at flagList.size() and the script is appended.
		findFirstFlagThatIsNotInstanceOfOption:
		for(insertionIndex = 0; insertionIndex < flagList.size(); insertionIndex++) {

			String nextFlag = flagList.get(insertionIndex).trim();

			// Options that do not exist on the tool are null and match nothing, so they never
			// extend the leading run.
			if(isFlagInstanceOfOption(nextFlag, optProducts)) continue;
			if(isFlagInstanceOfOption(nextFlag, optBoard)) continue;
			if(isFlagInstanceOfOption(nextFlag, optDevice)) continue;
			if(isFlagInstanceOfOption(nextFlag, optPackage)) continue;
			if(isFlagInstanceOfOption(nextFlag, optPart)) continue;

			break findFirstFlagThatIsNotInstanceOfOption;
		}

		flagList.add(
			insertionIndex,
			inputScriptOption
				.getCommand()
				.replace(
					TOK__VALUE,
					ProjectCoreUtils.quote(inputScriptFileLocation.toString())
				)
		);

		IOption collaboratingScriptsOption = ProjectCoreUtils.getOptionByTag(
			tool,
			"COLLABORATING_SCRIPTS" //$NON-NLS-1$
		);
		if(collaboratingScriptsOption != null) {

			Map<IConfiguration, Set<IFile>> collaborations = ProjectCoreUtils.findAllCollaboratingSysConfigScripts(
				inputScriptFile
			);
			for(Map.Entry<IConfiguration, Set<IFile>> e : collaborations.entrySet()) {

				IConfiguration collaboratingConfiguration = e.getKey();
				ITool collaboratingTool = ProjectCoreUtils.getSysConfigTool(collaboratingConfiguration.getToolChain());
				if(collaboratingTool == null) continue;

				nextCollaboratingScriptFile:
				for(IFile collaboratingScriptFile : e.getValue()) {

					// The input script is already inserted, so it is skipped here to avoid passing
					// it twice.
					if(collaboratingScriptFile.equals(inputScriptFile)) continue nextCollaboratingScriptFile;

					// Prefer the file-scope tool of this script, if any
					ITool scriptTool = collaboratingTool;
					IResourceInfo resourceInfo = collaboratingConfiguration.getResourceInfo(
						collaboratingScriptFile.getProjectRelativePath(), false
					);
					if(resourceInfo instanceof IFileInfo) {

						IFileInfo fileInfo = (IFileInfo) resourceInfo;
						for(ITool fileScopeTool : fileInfo.getTools()) {
							// A file-scope tool is accepted only when its superclass is this exact
							// tool instance. The first match wins, and otherwise the
							// configuration's tool supplies the context option.
							if(fileScopeTool.getSuperClass() != collaboratingTool) continue;
							scriptTool = fileScopeTool; break;
						}
					}

					// Each collaborating script (followed by its context) is inserted before the input script,
					// at an incrementing index so that the enumeration order is preserved.

					flagList.add(
						insertionIndex++,
						inputScriptOption
							.getCommand()
							.replace(
								TOK__VALUE,
								ProjectCoreUtils.quote(collaboratingScriptFile.getLocation().toString())
							)
					);

					IOption contextOption = ProjectCoreUtils.getOptionByTag(scriptTool, "CONTEXT"); //$NON-NLS-1$
					// A script with no context option, or an empty context, gets no context flag.
					// Its script flag has already been added.
					if(contextOption == null) continue nextCollaboratingScriptFile;

					Object rawOptionValue = contextOption.getValue();
					if(rawOptionValue == null) continue nextCollaboratingScriptFile;

					String context = (String) rawOptionValue; if(context == null) continue nextCollaboratingScriptFile;
					if(context.isEmpty()) continue nextCollaboratingScriptFile;

					flagList.add(
						insertionIndex++,
						contextOption.getCommand().replace(TOK__VALUE, ProjectCoreUtils.quote(context))
					);
				}
			}
		}
    }

    /**
     * Inserts command line flags to control resource allocation, if resource allocation is enabled and a system
     * project is at work that is using an associated specification file for resource allocation.
     * @param flagList The mutable list of command line flags to insert resource allocation flags into.
     * @param sysConfigProduct The SysConfig product.
     * @param tool The SysConfig tool (whatever its superclass or subclass is does not really matter!).
     * @param configuration The configuration (for which all the other parameters of this method presumably
     * resolve to).
     */
    private static void flags_insertResourceAllocation(
    	List<String> flagList,
    	SysConfigProduct sysConfigProduct,
    	ITool tool,
    	IConfiguration configuration
    ) {
    	// Before 1.25.0, no resource allocation flags are added or removed.
    	if(sysConfigProduct.getVersion().isOlderThan(Version.parse("1.25.0")) ) return; //$NON-NLS-1$

    	// Both the option that toggles resource allocation (ENABLE_RA_SETUP) and the
    	// specification option (RA_SETUP_SPEC) must exist.

    	IOption enableRASetupOption = ProjectCoreUtils.getOptionByTag(tool, "ENABLE_RA_SETUP"); //$NON-NLS-1$
    	if(enableRASetupOption == null) return;

    	IOption raSetupSpecOption = ProjectCoreUtils.getOptionByTag(tool, "RA_SETUP_SPEC"); //$NON-NLS-1$
    	if(raSetupSpecOption == null) return;

		IProject project = configuration.getOwner().getProject();
    	if(ProjectCoreUtils.isSystemProject(project)) {

    		// Building a SysConfig file from a system project: resource setup is always forced on.

    		Iterator<String> i;
    		// Any existing enable flag is removed first, so exactly one enable flag is left, at
    		// the end of the list.
    		for(i = flagList.iterator(); i.hasNext();) {
    			if(isFlagInstanceOfOption(i.next(), enableRASetupOption)) i.remove();
    		}

    		flagList.add(enableRASetupOption.getCommand());
    		return;
    	}

    	// For non-system projects, an unchecked option leaves any existing enable flag in place.
    	// The spec flag may still be added below.
    	boolean enableRASetup = (Boolean) enableRASetupOption.getValue();

    	if(enableRASetup) {

    		Iterator<String> i;
    		for(i = flagList.iterator(); i.hasNext();) {
    			if(isFlagInstanceOfOption(i.next(), enableRASetupOption)) i.remove();
    		}

    		flagList.add(enableRASetupOption.getCommand());
    	}

		IPath raSetupSpec = null;

    	String raSetupSpecValue = (String) raSetupSpecOption.getValue();
		// An explicit spec value takes precedence, with macros expanded against this tool. Only an
		// empty or null value falls back to a referencing system project.
		if(raSetupSpecValue != null && !raSetupSpecValue.isEmpty()) {

			raSetupSpec = Path.fromOSString(
				ProjectCoreUtils.expandMacros(raSetupSpecValue, raSetupSpecOption, tool)
			);
		}
		else
    	{
    		// No explicit specification: derive it from a referencing system project.

    		Set<IProject> referencingSystemProjects = ProjectCoreUtils.findReferencingSystemProjects(project);
	    	if(referencingSystemProjects.isEmpty()) return;

	    	// Only the first referencing system project returned by the set's iterator is used,
	    	// and its active configuration is consulted.
	    	IProject systemProject = referencingSystemProjects.iterator().next();

			IConfiguration systemConfiguration = ProjectCoreUtils.getActiveBuildConfiguration(systemProject);
			ITool sysConfigTool = ProjectCoreUtils.getSysConfigTool(systemConfiguration.getToolChain());
			if(sysConfigTool == null) return;

			// The first .syscfg file of the system project determines the resource allocation file.

			Set<IFile> syscfgFiles = ProjectCoreUtils.findAllFilesOfContentType(
	    		"com.ti.ccs.project.sysConfigScript", systemProject //$NON-NLS-1$
    		);
			// Likewise, only the first .syscfg file returned by the iterator names the allocation
			// spec.
			if(syscfgFiles.isEmpty()) return;

			// The cast requires the primary output type's name provider to be a
			// SysConfigOutputNameProvider. Otherwise a ClassCastException is thrown.
			SysConfigOutputNameProvider onp = (SysConfigOutputNameProvider) sysConfigTool
				.getPrimaryOutputType()
				.getNameProvider();

			raSetupSpec = onp.getResourceAllocationSpec(
				sysConfigTool,
				new IPath[] { syscfgFiles.iterator().next().getLocation() }
			);

			if(raSetupSpec == null) return;
			// A relative spec is resolved against the system project's build directory, not this
			// project's.
			if(!raSetupSpec.isAbsolute()) {

				// Relative to the system project's build directory

				raSetupSpec = ProjectCoreUtils.getBuildDirectory(systemConfiguration).append(raSetupSpec);
	    	}
    	}

		if(raSetupSpec != null) {

			// Replace any existing specification flag.

    		Iterator<String> i;
    		// Any existing spec flag is removed, so the derived or explicit path replaces it.
    		for(i = flagList.iterator(); i.hasNext();) {
    			if(isFlagInstanceOfOption(i.next(), raSetupSpecOption)) i.remove();
    		}

    		flagList.add(
    			raSetupSpecOption
    				.getCommand()
    				.replace(
    					TOK__VALUE,
    					ProjectCoreUtils.quote(raSetupSpec.toString())
    				)
			);
		}
    }

    /**
     * Inserts command line flags to control the compiler.
     * @param flagList The mutable list of command line flags to insert compiler flags into.
     * @param sysConfigProduct The SysConfig product.
     * @param tool The SysConfig tool (whatever its superclass or subclass is does not really matter!).
     * @param configuration The configuration (for which all the other parameters of this method presumably
     * resolve to).
     */
    private static void flags_insertCompiler(
    	List<String> flagList,
    	SysConfigProduct sysConfigProduct,
    	ITool tool,
    	IConfiguration configuration
    ) {
    	// The compiler option must exist.

    	IOption compilerOption = ProjectCoreUtils.getOptionByTag(tool, "COMPILER"); //$NON-NLS-1$
    	if(compilerOption == null) return;

    	CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);

    	String value = null;

    	// Tool chains other than GNU, TICLANG and TI leave value null. Any existing compiler flag
    	// is then kept unchanged.
    	switch(toolChain) {
    	case GNU:
        	value = "gcc"; //$NON-NLS-1$
    		break;
    	case TICLANG:
    		value = "ticlang"; //$NON-NLS-1$
    		break;
    	case TI:
        	value = "ccs"; //$NON-NLS-1$
    		break;
    	default:
    		break;
    	}

    	if(value != null) {

    		Iterator<String> i;
    		for(i = flagList.iterator(); i.hasNext();) {
    			if(isFlagInstanceOfOption(i.next(), compilerOption)) i.remove();
    		}

    		flagList.add(compilerOption.getCommand().replace(TOK__VALUE, value));
    	}
    }

    private static boolean isFlagInstanceOfOption(String flag, IOption option) {
    	if(option == null) return false;
    	// The ${value} token is stripped and the flag is matched by prefix. For example, a command
    	// "--board ${value}" becomes "--board " and matches "--board X". A null option never
    	// matches.
    	return flag.startsWith(option.getCommand().replace(TOK__VALUE, "")); //$NON-NLS-1$
    }
}
