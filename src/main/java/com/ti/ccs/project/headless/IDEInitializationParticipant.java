/*
 * Prepares the headless environment for product and code-generation tool discovery, and can
 * optionally build runtime-support libraries. processProductDiscoveryPathArgument updates
 * ProductDiscoveryManager's path state and fills the caller's output path set and filter map,
 * expanding container directories one level deep. run loads the device and tool models, then
 * parses its own arguments into the arg_ fields. It applies those fields to
 * CodegenToolDiscoveryManager, initializes both discovery managers, and runs generateRtsLibraries
 * only when asked. The arg_ fields are meaningful only after processArguments, so run is the sole
 * reader and sets them first.
 */
package com.ti.ccs.project.headless;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.core.headless.Initialize;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.devices.DeviceModelLoader;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.reader.ProductManifestReader;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;
import com.ti.ccs.project.tools.CodegenToolModelLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/*
 * Headless initialization participant:
 * - Initializes the TargetDB cache and the dynamic tool-definitions.
 * - Applies the product and tool discovery path arguments.
 * - Discovers the products and compilers.
 * - Optionally generates the RTS libraries of the discovered TI compilers.
 */
public class IDEInitializationParticipant extends Initialize.IParticipant.Impl
{
	/**
	 * The command-line argument that adds entries to the CCS tool-discovery path.
	 * <p>
	 * Usage: <code>&lt;new-path&gt;</code>
	 * <p>
	 * Multiple paths can be specified, separated by semi-colons.
	 */
	public static final String ARG__TOOL_DISCOVERY_PATH
	= "-ccs.toolDiscoveryPath"; //$NON-NLS-1$

	/**
	 * The command-line argument that replaces the CCS tool-discovery path.
	 * <p>
	 * Usage: <code>&lt;new-path&gt;</code>
	 * <p>
	 * See {@link #ARG__TOOL_DISCOVERY_PATH}.
	 * <p>
	 * The entries of the current path are set as inactive before the new
	 * path entries are added.
	 */
	public static final String ARG__TOOL_DISCOVERY_PATH__REPLACE
	= ARG__TOOL_DISCOVERY_PATH+":replace"; //$NON-NLS-1$

	/**
	 * The command-line argument used to restore a previously replaced CCS
	 * tool-discovery path.
	 * <p>
	 * See {@link #ARG__TOOL_DISCOVERY_PATH__REPLACE}.
	 */
	public static final String ARG__TOOL_DISCOVERY_PATH__RESTORE
	= ARG__TOOL_DISCOVERY_PATH+":restore"; //$NON-NLS-1$

	/**
	 * The command-line argument that resets the CCS tool-discovery path.
	 */
	public static final String ARG__TOOL_DISCOVERY_PATH__RESET
	= ARG__TOOL_DISCOVERY_PATH+":reset"; //$NON-NLS-1$

	/**
	 * The command-line argument that triggers the generation of all possible
	 * RTS libraries.
	 * <p>
	 * Usage: <code>[nothing]</code>
	 */
	public static final String ARG__GENERATE_RTS_LIBRARIES
	= "-ccs.generateRtsLibraries"; //$NON-NLS-1$

	/**
	 * The argument listing built for this participant.
	 */
	private static final String[] ARG_LISTING = {
		ARG__TOOL_DISCOVERY_PATH+" '<path>'", //$NON-NLS-1$
		"\t"+ProjectCoreMessages.ideInitializationParticipant_arg_toolDiscoveryPath, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		ARG__TOOL_DISCOVERY_PATH__REPLACE+" '<path>'", //$NON-NLS-1$
		"\t"+NLS.bind(ProjectCoreMessages.ideInitializationParticipant_arg_toolDiscoveryPath_replace,  ARG__TOOL_DISCOVERY_PATH, ARG__TOOL_DISCOVERY_PATH__RESTORE), //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		ARG__TOOL_DISCOVERY_PATH__RESTORE,
		"\t"+NLS.bind(ProjectCoreMessages.ideInitializationParticipant_arg_toolDiscoveryPath_restore, ARG__TOOL_DISCOVERY_PATH__REPLACE),
		"\t", //$NON-NLS-1$
		ARG__TOOL_DISCOVERY_PATH__RESET,
		"\t"+ProjectCoreMessages.ideInitializationParticipant_arg_toolDiscoveryPath_reset, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
	};

	/**
	 * Stays null unless a tool-discovery argument was followed by a parameter that
	 * isParameterAvailable accepted; each such occurrence builds a new set, so the last one on the
	 * command line wins.
	 */
	private Set<IPath> arg_toolDiscoveryPath;

	/**
	 * Set independently by processArguments, but run applies at most one of them, checking
	 * replace, then restore, then reset.
	 */
	private boolean arg_toolDiscoveryPath_replace;
	private boolean arg_toolDiscoveryPath_restore;
	private boolean arg_toolDiscoveryPath_reset;

	private boolean arg_generateRtsLibraries;

	/**
	 * With replace, the current product path entries are marked inactive and the out-of-box path
	 * is not copied into the output. Otherwise restore clears the inactive entries, or reset
	 * resets the path, and the out-of-box path is added to the output. Explicit paths are then
	 * appended, and directories that are not declared products are expanded one level. Every path
	 * returns true.
	 */
	@Override
	public boolean processProductDiscoveryPathArgument(
			Set<IPath> arg_productDiscoveryPath,
			boolean replace,
			boolean restore,
			boolean reset,
			Set<IPath> out_productDiscoveryPath,
			Map<IPath,FileFilter> out_productDiscoveryFilters)
	{
		if (replace) {
			ProductDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(ProductDiscoveryManager.INSTANCE.getDiscoveryPath());
		} else {
			if (restore) {
				ProductDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(null);
			} else if (reset) {
				ProductDiscoveryManager.INSTANCE.resetDiscoveryPath(null);
			}

			out_productDiscoveryPath.addAll(ProductDiscoveryManager.INSTANCE.getOutOfBoxDiscoveryPath());
		}

		// Null means no product-path argument was given, so only the mode handling above takes
		// effect.
		if (arg_productDiscoveryPath != null) {
			out_productDiscoveryPath.addAll(arg_productDiscoveryPath);

			// Scan the specified paths. Any path that is a container of products
			// instead of being a product itself is scanned one level deep, and
			// its subdirectories are added to the discovery path as well.

			Set<IPath> declaredProductLocations = new LinkedHashSet<IPath>();
			Set<IPath> containerLocations = new LinkedHashSet<IPath>();
			Set<IPath> nestedContainerLocations = new LinkedHashSet<IPath>();

			// Classification uses only the manifest check: anything that is not a declared
			// product, including a non-existent directory, is treated as a container.
			for (IPath location : arg_productDiscoveryPath) {
				File dir = location.toFile();

				if (ProductManifestReader.INSTANCE.isDeclaredProduct(dir)) {
					declaredProductLocations.add(location);
				} else {
					// Simulate a scan only 1 level deep.
					containerLocations.add(location);
				}
			}

			if (!containerLocations.isEmpty()) {
				// Rejects non-directories, hidden names, names starting with "tirex-", a directory
				// named "zips", git repository roots, CCS installation roots and empty
				// directories. For a container /opt/sdks holding ".cache", "zips" and "mylib"
				// (non-empty, no manifest), only /opt/sdks/mylib survives. The same filter object
				// is later stored per nested path for the caller.
				FileFilter nestedDirFilter = new FileFilter() {
					@Override
					public boolean accept(File dir) {
						if (!dir.isDirectory()) {
							return false;
						}
						if (dir.getName().startsWith(".")) { //$NON-NLS-1$
							return false;
						}
						if (dir.getName().startsWith("tirex-")) { //$NON-NLS-1$
							return false;
						}
						if (dir.getName().equals("zips")) { //$NON-NLS-1$
							return false;
						}
						if (new File(dir, ".git").isDirectory()) { //$NON-NLS-1$
							return false; // repository root
						}
						if (new File(dir, "ccs_base").isDirectory()) { //$NON-NLS-1$
							return false; // CCS installation root
						}
						// list() is called only after isDirectory() has succeeded above.
						if (dir.list().length == 0) {
							return false; // empty directory
						}

						return true;
					}
				};

				for (IPath containerLocation : containerLocations) {
					// This first filter keeps only directories; the stricter nestedDirFilter runs
					// per entry inside the loop.
					File[] nestedDirs = containerLocation.toFile().listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return f.isDirectory();
						}
					});

					// listFiles returns null when the location is not a readable directory, which
					// simply skips that container.
					if (nestedDirs != null) {
						for (File nestedDir : nestedDirs) {
							if (!nestedDirFilter.accept(nestedDir)) {
								continue;
							}

							// Nested declared products are not added here. Only non-product
							// subdirectories become nested containers, each recorded in the output
							// path and paired with nestedDirFilter in the filter map.
							if (!ProductManifestReader.INSTANCE.isDeclaredProduct(nestedDir)) {
								IPath nestedContainerLocation = containerLocation.append(nestedDir.getName());

								nestedContainerLocations.add(nestedContainerLocation);
								out_productDiscoveryPath.add(nestedContainerLocation);
								out_productDiscoveryFilters.put(nestedContainerLocation, nestedDirFilter);

							}
						}
					}
				}
			}

			// The three groups are registered separately in a fixed order: declared products, then
			// the given containers, then the derived nested containers.
			if (!declaredProductLocations.isEmpty()) {
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(declaredProductLocations, null);
			}

			if (!containerLocations.isEmpty()) {
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(containerLocations, null);
			}

			if (!nestedContainerLocations.isEmpty()) {
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(nestedContainerLocations, null);
			}

			return true;
		}

		return true;
	}

	/**
	 * Model loading must finish before argument parsing and discovery. The tool-path flags are
	 * applied to CodegenToolDiscoveryManager before its initialize call, so discovery sees the
	 * adjusted path. The return value is the result code accumulated by the task helpers,
	 * including any EXIT_ERROR set during RTS generation.
	 */
	@Override
	public Integer run(
			Set<IPath> productDiscoveryPath,
			Map<IPath,FileFilter> productDiscoveryFilters,
			String[] args)
					throws CoreException
					{
		startSimpleTask("Initializing TargetDB cache"); //$NON-NLS-1$
		try {
			DeviceModelLoader.INSTANCE.initialize(true);
		} finally {
			endTask();
		}

		startSimpleTask("Generating dynamic tool-definitions"); //$NON-NLS-1$
		try {
			CodegenToolModelLoader.initialize();
		} finally {
			endTask();
		}

		// Fills the arg_ fields read by every step below.
		processArguments(args);

		// Unlike the product variant, no out-of-box path is added here; only the manager state is
		// changed.
		if (arg_toolDiscoveryPath_replace) {
			CodegenToolDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(CodegenToolDiscoveryManager.INSTANCE.getDiscoveryPath());
		} else if (arg_toolDiscoveryPath_restore) {
			CodegenToolDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(null);
		} else if (arg_toolDiscoveryPath_reset) {
			CodegenToolDiscoveryManager.INSTANCE.resetDiscoveryPath(null);
		}

		// Explicit tool paths are added after the replace/restore/reset step, so with replace they
		// become the only active entries.
		if (arg_toolDiscoveryPath != null) {
			CodegenToolDiscoveryManager.INSTANCE.addToDiscoveryPath(arg_toolDiscoveryPath, null);
		}

		startSimpleTask("Discovering products and compilers"); //$NON-NLS-1$
		try {
			// Ensure all managers are initialized
			ProductDiscoveryManager.INSTANCE.initialize();
			CodegenToolDiscoveryManager.INSTANCE.initialize();
		} finally {
			endTask();
		}

		if (arg_generateRtsLibraries) {
			generateRtsLibraries();
		}

		return getResultCode();
					}

	/**
	 * Only TI-toolchain tools are handled, and only in families whose build-tool family name
	 * equals the family name. For each tool, mklib lists its libraries, and each one missing from
	 * the tool's lib directory is copied from a per-tool cache or generated into that cache and
	 * then copied. Failures set EXIT_ERROR but processing continues with the next library or tool.
	 */
	private void generateRtsLibraries() {

		IPath cacheLocation = Platform.getStateLocation(ProjectCorePlugin.getDefault().getBundle())
				.append("rtsLibrariesCache"); //$NON-NLS-1$

		for (ISAFamily isaFamily : ISAFamily.getInstances()) {
			for (CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(isaFamily, false)) {
				if (tool.getDefinition().getType().getToolChain() != CCStudioCoreTypes.ToolChain.TI
						|| !isaFamily.getBuildToolFamilyName().equals(isaFamily.getName())) {
					continue;
				}

				announceComplexTask("Generating RTS libraries for %1$s v%2$s [%3$s]", isaFamily, tool.getVersion(), tool.getLocation()); //$NON-NLS-1$

				// One cache directory per family and version, e.g. id "c2000" with version
				// "22.6.0" gives rtsLibrariesCache/c2000_22.6.0.
				IPath toolCacheLocation = cacheLocation.append(
						isaFamily.getId()
						+ "_" //$NON-NLS-1$
						+ tool.getVersion().toString());

				if (!toolCacheLocation.toFile().exists()) {
					toolCacheLocation.toFile().mkdirs();
				}

				File mklib = tool.getLocation().append("lib/mklib").toFile(); //$NON-NLS-1$
				if (Platform.OS_WIN32.equals(Platform.getOS())) {
					mklib = tool.getLocation().append("lib/mklib.exe").toFile(); //$NON-NLS-1$
				}

				Set<String> libraryNames = new LinkedHashSet<>();
				String[] command = {
						mklib.getAbsolutePath(),
						"--list_libraries", //$NON-NLS-1$
				};
				// stderr is closed because only the listing on stdout is needed. stdout is drained
				// on a separate thread and joined before waitFor so the process cannot block on a
				// full pipe.
				try {
					Process proc = Runtime.getRuntime().exec(command, null, mklib.getParentFile());
					proc.getErrorStream().close();

					ProjectCoreUtils.StreamReader stdout = new ProjectCoreUtils.StreamReader(proc.getInputStream());
					stdout.start();

					stdout.join();

					proc.waitFor();

					// Splitting on whitespace yields an empty first element when output starts
					// with a newline, e.g. "\nrts_a.lib rts_b.lib" gives "", "rts_a.lib",
					// "rts_b.lib"; the empty name is removed next.
					libraryNames.addAll(Arrays.asList(stdout.getResult().split("\\s+"))); //$NON-NLS-1$
					libraryNames.remove(""); //$NON-NLS-1$

				} catch (Exception x) {
					ProjectCorePlugin.log(x);

					setResultCode(EXIT_ERROR);
					failTask();

					continue;
				}

				int count = 0;

				startComplexTask("(%1$d in total)", libraryNames.size()); //$NON-NLS-1$
				for (String libraryName : libraryNames) {
					startSubtask("%1$3d. %2$-50s", ++count, libraryName); //$NON-NLS-1$

					// A library already present beside mklib is never regenerated or overwritten.
					if (new File(mklib.getParentFile(), libraryName).isFile()) {
						endSubtask("already exists"); //$NON-NLS-1$
						continue;
					}

					File cachedFile = toolCacheLocation.append(libraryName).toFile();
					if (cachedFile.isFile()) {
						try {
							Files.copy(cachedFile.toPath(), new File(mklib.getParentFile(), libraryName).toPath());
							endSubtask("copied from cache"); //$NON-NLS-1$
							continue;
						} catch (IOException x) {
							// Fall back to generating the library
						}
					}

					// Assembled as one string with quoted paths and then tokenized, so paths
					// containing spaces stay single arguments. --install_to points at the cache,
					// which is why the result is copied out of cachedFile afterwards.
					StringBuilder mklibCommand = new StringBuilder(ProjectCoreUtils.quote(mklib.getAbsolutePath()));
					mklibCommand.append(" --pattern=" + libraryName); //$NON-NLS-1$
					mklibCommand.append(" --index=libc.a"); //$NON-NLS-1$
					mklibCommand.append(" --compiler_bin_dir=" + ProjectCoreUtils.quote(tool.getLocation().append("bin").toString())); //$NON-NLS-1$ //$NON-NLS-2$
					mklibCommand.append(" --install_to=" + ProjectCoreUtils.quote(toolCacheLocation.toString())); //$NON-NLS-1$
					mklibCommand.append(" --parallel=" + Runtime.getRuntime().availableProcessors()); //$NON-NLS-1$
					mklibCommand.append(" --quiet"); //$NON-NLS-1$

					// The child gets the full current environment plus CCS_UTILS_DIR. On Windows,
					// PATH is replaced outright by the cygwin utilities directory rather than
					// extended.
					Map<String,String> envMap = new LinkedHashMap<>(System.getenv());
					envMap.put("CCS_UTILS_DIR", PathManager.INSTANCE.getUtilsDir().toString()); //$NON-NLS-1$
					if (Platform.OS_WIN32.equals(Platform.getOS())) {
						envMap.put("PATH", PathManager.INSTANCE.getUtilsDir().append("cygwin").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}

					try {
						String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(mklibCommand.toString());

						List<String> envList = new LinkedList<>();
						for (Map.Entry<String,String> e : envMap.entrySet()) {
							envList.add(e.getKey()+"="+e.getValue()); //$NON-NLS-1$
						}

						Process proc = Runtime.getRuntime().exec(javaCommand, envList.toArray(new String[envList.size()]), mklib.getParentFile());

						// Both pipes are drained concurrently so neither can fill and stall mklib
						// before waitFor returns.
						ProjectCoreUtils.StreamReader stdout = new ProjectCoreUtils.StreamReader(proc.getInputStream());
						ProjectCoreUtils.StreamReader stderr = new ProjectCoreUtils.StreamReader(proc.getErrorStream());
						stdout.start();
						stderr.start();

						stdout.join();
						stderr.join();

						proc.waitFor();

						// Success is judged only by stderr being empty, not by the exit status.
						// Any stderr text becomes the subtask result and the copy is skipped.
						String error = stderr.getResult();
						if (!error.isEmpty()) {
							endSubtask(error);
						} else {
							Files.copy(cachedFile.toPath(), new File(mklib.getParentFile(), libraryName).toPath());
							endSubtask("generated!"); //$NON-NLS-1$
						}
					} catch (Exception x) {
						ProjectCorePlugin.log(x);

						setResultCode(EXIT_ERROR);
						failSubtask();
					}
				}
			}
		}

		print("\n"); //$NON-NLS-1$
	}

	/**
	 * Matching is by prefix, so all four tool-path variants may consume the following argument as
	 * a semicolon-separated path list. For example, "-ccs.toolDiscoveryPath:replace" followed by
	 * "C:\a;;C:\b" yields {C:\a, C:\b} because the empty token is skipped, and sets the replace
	 * flag.
	 */
	private void processArguments(String[] args) {
		for (int i=0; i<args.length; ++i) {
			String arg = args[i];

			if (arg.startsWith(ARG__TOOL_DISCOVERY_PATH)) {
				if (isParameterAvailable(args, i)) {
					arg_toolDiscoveryPath = new LinkedHashSet<>();

					for (String token : args[++i].split(";")) { //$NON-NLS-1$
						IPath path = Path.fromOSString(token);
						if (!path.isEmpty()) {
							arg_toolDiscoveryPath.add(path);
						}
					}
				}

				if (arg.equals(ARG__TOOL_DISCOVERY_PATH__REPLACE)) {
					arg_toolDiscoveryPath_replace = true;
				} else if (arg.equals(ARG__TOOL_DISCOVERY_PATH__RESTORE)) {
					arg_toolDiscoveryPath_restore = true;
				} else if (arg.equals(ARG__TOOL_DISCOVERY_PATH__RESET)) {
					arg_toolDiscoveryPath_reset = true;
				}
			} else if (ARG__GENERATE_RTS_LIBRARIES.equals(arg)) {
				arg_generateRtsLibraries = true;
			}
		}
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public String[] getArgListing() {
		return ARG_LISTING;
	}
}
