/*
 * Registers one code generation tool type per ISA family and tool chain pair, and recognizes
 * installed TI compilers for that family. Each constructor adds the new instance to a sorted set
 * and a two-level index under the class lock. getInstances and getInstance read those collections
 * after calling CodegenToolModelLoader.initialize. readToolProperties walks the family's version
 * boundaries and locates the "cl" executable under bin. It runs that executable with version
 * switches and caches the parsed version and family per file. testForRecognizedToolVersion accepts
 * only properties this class created whose family name matches its own ISA family.
 */
package com.ti.ccs.project.tools;

import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;

public class CodegenToolType extends AToolType
{
	/**
	 * Stores the tool family under the "toolFamily" key of the wrapped ToolProperties, so a
	 * wrapper rebuilt by adapt reads the same family back.
	 */
	private static class TIToolProperties
	{
		public final ToolProperties serializable;
		public final String toolFamily;

		/**
		 * Marks a cache entry whose probe failed; getToolProperties compares against it by
		 * identity.
		 */
		private static final TIToolProperties INVALID = new TIToolProperties(ToolProperties.INVALID);

		public static TIToolProperties adapt(ToolProperties serializable)
		{
			// Returns null for properties created by another tool type class, which
			// testForRecognizedToolVersion then reports as unrecognized.
			return (serializable.wasCreatedBy(CodegenToolType.class) ? new TIToolProperties(serializable) : null);
		}

		public TIToolProperties(String version, String toolFamily)
		{
			this.serializable = new ToolProperties(version, CodegenToolType.class);
			this.serializable.set(PROP__TOOL_FAMILY, this.toolFamily = toolFamily);
		}

		private TIToolProperties(ToolProperties serializable)
		{
			this.serializable = serializable;
			this.toolFamily = serializable.get(PROP__TOOL_FAMILY);
		}

		private static final String PROP__TOOL_FAMILY = "toolFamily";
	}

	/**
	 * Retrieves a list of all defined {@link CodegenToolType} instances.
	 */
	public static Set<CodegenToolType> getInstances()
	{
		CodegenToolModelLoader.initialize();

		// Read-only view over the live set, so instances registered later still show through it.
		return Collections.unmodifiableSet(instances);
	}

	/**
	 * Retrieves the {@link CodegenToolType} instance for the given
	 * {@link ISAFamily ISA family} and {@link ToolChain tool chain}.
	 */
	public static CodegenToolType getInstance(ISAFamily isaFamily, ToolChain toolChain)
	{
		CodegenToolModelLoader.initialize();

		CodegenToolType toolType = null;

		// Null when either the family or the chain under it has no registered instance.
		Map<ToolChain, CodegenToolType> subIndex = instanceIndex.get(isaFamily);
		if (subIndex != null)
		{
			toolType = subIndex.get(toolChain);
		}

		return toolType;
	}

	/*package*/static CodegenToolType findInstance(ISAFamily isaFamily, ToolChain toolChain)
	{
		return getInstance(isaFamily, toolChain);
	}

	/*package*/static synchronized CodegenToolType createInstance(ISAFamily isaFamily, ToolChain toolChain)
	{
		// The method holds the class lock, the same lock the constructor takes to register, so
		// concurrent calls for one pair cannot both register a new instance.
		CodegenToolType toolType = findInstance(isaFamily, toolChain);
		if (toolType == null)
		{
			ACodegenToolFactory toolFactory = ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
			// The TI chain always uses this base class even when a factory exists. Other chains
			// fall back to it when there is no factory or the factory returns null.
			if ((toolChain != ToolChain.TI) && (toolFactory != null))
			{
				toolType = toolFactory.createToolType(isaFamily, toolChain);
			}
			if (toolType == null)
			{
				// The constructor registers the instance itself, so nothing more is needed here.
				toolType = new CodegenToolType(isaFamily, toolChain);
			}
		}
		return toolType;
	}

	private CodegenToolType(ISAFamily isaFamily, ToolChain toolChain)
	{
		// For a family id "x" this gives the id "com.ti.ccstudio.x" and the root macro
		// "x_CG_ROOT".
		this(
			generateToolTypeId(isaFamily),
			isaFamily.getBuildToolFamilyName(),
			isaFamily,
			toolChain,
			generateRootMacroName(isaFamily));
	}

	protected CodegenToolType(String id, String name, ISAFamily isaFamily, ToolChain toolChain, String rootMacroName)
	{
		super(id, name, rootMacroName);

		this.isaFamily = isaFamily;
		this.toolChain = toolChain;

		// A second instance for the same family and chain replaces the earlier one in the index.
		synchronized (CodegenToolType.class)
		{
			instances.add(this);

			Map<ToolChain, CodegenToolType> subIndex = instanceIndex.get(isaFamily);
			if (subIndex == null)
			{
				instanceIndex.put(isaFamily, subIndex = new HashMap<>());
			}
			subIndex.put(toolChain, this);
		}
	}

	public ISAFamily getISAFamily()
	{
		return isaFamily;
	}

	public ToolChain getToolChain()
	{
		return toolChain;
	}

	public String getDefaultExecutableExtension()
	{
		return DEFAULT__EXECUTABLE_EXT;
	}

	public String getDefaultStaticLibraryExtension()
	{
		return DEFAULT__STATIC_LIBRARY_EXT;
	}

	public String[] getDefaultLinkerCommandFileExtensions()
	{
		return DEFAULT__LINKER_COMMAND_FILE_EXTS;
	}

	/**
	 * Returns the two tags in compiler-then-linker order, passing nulls through unchanged.
	 */
	public String[] getApplicableToolTags(String compilerToolTag, String linkerToolTag)
	{
		return new String[]
		{
			compilerToolTag,
			linkerToolTag,
		};
	}

	@Override
	public ToolProperties readToolProperties(File toolDirectory)
	{
		// Boundaries are tried in the order the family returns them, and the first compiler whose
		// output parses wins.
		for (Version versionBoundary : this.isaFamily.getBuildToolVersionBoundaries(this.toolChain))
		{
			File tool = findToolExecutable(toolDirectory, versionBoundary, "cl");
			if (tool != null)
			{
				ToolProperties toolProperties = getToolProperties(tool, this.isaFamily);
				if (toolProperties != null)
				{
					// We found a supported C/C++ compiler that is a part of the same tool family (per the given ISA
					// family).

					return toolProperties;
				}
			}
		}

		return null;
	}

	@Override
	public Version testForRecognizedToolVersion(ToolProperties toolProperties)
	{
		TIToolProperties tiToolProperties = TIToolProperties.adapt(toolProperties);
		if (tiToolProperties == null)
		{
			return null;
		}

		// Family names are compared case-insensitively.
		if (!tiToolProperties.toolFamily.equalsIgnoreCase(this.isaFamily.getBuildToolFamilyName()))
		{
			// The ISA family associated with the recognized tool does not match.

			return null;
		}

		// The version text is the trimmed probe output stored by getToolProperties.
		return Version.parse(toolProperties.version);
	}

	/**
	 * Synchronized so the cache and the process launches are serialized, which means each
	 * executable file is probed at most once.
	 */
	private static synchronized ToolProperties getToolProperties(File tool, ISAFamily isaFamily)
	{
		TIToolProperties toolProperties = toolPropertiesCache.get(tool);
		if (toolProperties == null)
		{
			// INVALID is cached before probing, so a tool that fails or prints unparseable output
			// is not run again. Only a successful parse replaces that entry.
			toolPropertiesCache.put(tool, toolProperties = TIToolProperties.INVALID);

			try
			{
				// Try progressively older version switches until one yields parseable output.
				String[] command = {
					tool.getAbsolutePath(),
					"--full_compiler_version",
				};
				// --full_compiler_version is tried first, then --compiler_revision. Each answer is
				// accepted only if it is non-empty and contains neither WARNING nor ERROR.
				String output = readAllOutput(Runtime.getRuntime().exec(command));
				if (!isParseableToolOutput(output))
				{
					command = new String[]{
						tool.getAbsolutePath(),
						"--compiler_revision",
					};
					output = readAllOutput(Runtime.getRuntime().exec(command));
					if (!isParseableToolOutput(output))
					{
						command = new String[]{
							tool.getAbsolutePath(),
							"--tool_version",
						};
						output = readAllOutput(Runtime.getRuntime().exec(command));

						// For --tool_version, the text between "Version " (8 characters) and the
						// next line separator is kept, so "Tool Version 1.2.3" followed by a
						// newline yields "1.2.3". If no separator follows, the whole output is
						// kept.
						int start = output.indexOf("Version ");
						if (start != -1)
						{
							int end = output.indexOf(System.getProperty("line.separator"), start);
							if (end != -1)
							{
								output = output.substring(start + 8, end);
							}
						}
					}
				}

				if (output != null)
				{
					output = output.trim();
				}

				if (!isParseableToolOutput(output))
				{
					// Leaves INVALID in the cache.
					return null;
				}

				toolPropertiesCache.put(tool, toolProperties = new TIToolProperties(output, isaFamily.getBuildToolFamilyName()));
			}
			catch (Exception x)
			{
				// The tool failed to initialize properly.

				ProjectCorePlugin.log(x);
			}
		}

		if (toolProperties == TIToolProperties.INVALID)
		{
			return null;
		}

		return toolProperties.serializable;
	}

	/**
	 * Looks for bin/<tool name> first. On Windows it then tries the ".exe" and ".cmd" suffixes, in
	 * that order.
	 */
	public File findToolExecutable(File toolDirectory, Version toolVersion, String toolNameSeed)
	{
		String executableName = ("bin/" + this.isaFamily.getBuildToolName(toolNameSeed, toolVersion));

		File tool = new File(toolDirectory, executableName);
		if (tool.isFile())
		{
			return tool;
		}

		if ("win32".equals(Platform.getOS()))
		{
			if ((tool = new File(toolDirectory, executableName + ".exe")).isFile())
			{
				return tool;
			}

			if ((tool = new File(toolDirectory, executableName + ".cmd")).isFile())
			{
				return tool;
			}
		}

		return null;
	}

	/**
	 * Returns stderr followed by stdout as one trimmed string. Exceptions are swallowed, so the
	 * result holds whatever was read before the failure.
	 */
	protected static String readAllOutput(Process p)
	{
		InputStream is = p.getInputStream();
		InputStream es = p.getErrorStream();

		ByteArrayOutputStream os = null;
		try
		{
			// Closing stdin gives a tool that reads input an end-of-file instead of leaving it
			// waiting.
			p.getOutputStream().close();

			os = new ByteArrayOutputStream();
			{
				byte[] b = new byte[512];
				for (int c = es.read(b); c != -1; c = es.read(b))
				{
					os.write(b, 0, c);
				}
				for (int c = is.read(b); c != -1; c = is.read(b))
				{
					os.write(b, 0, c);
				}
			}

			p.waitFor();
		}
		catch (Exception x)
		{
			// keep going
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException y)
				{
				}
			}
		}

		return os.toString().trim();
	}

	private static boolean isParseableToolOutput(String s)
	{
		// Rejects null, empty, and any output containing the uppercase markers WARNING or ERROR.
		return ((s != null) && !s.isEmpty() && !s.contains("WARNING") && !s.contains("ERROR"));
	}

	private static String generateToolTypeId(ISAFamily isaFamily)
	{
		return ("com.ti.ccstudio." + isaFamily.getId());
	}

	private static String generateRootMacroName(ISAFamily isaFamily)
	{
		return (isaFamily.getId() + "_CG_ROOT");
	}

	protected final ISAFamily isaFamily;
	protected final ToolChain toolChain;

	private static final String DEFAULT__EXECUTABLE_EXT = "out";
	private static final String DEFAULT__STATIC_LIBRARY_EXT = "lib";
	private static final String[] DEFAULT__LINKER_COMMAND_FILE_EXTS = {"cmd"};

	/**
	 * Ordered by the elements' natural ordering, so AToolType instances must be comparable.
	 */
	private static Set<CodegenToolType> instances = new TreeSet<CodegenToolType>();
	private static Map<ISAFamily, Map<ToolChain, CodegenToolType>> instanceIndex = new HashMap<>();

	private static Map<File, TIToolProperties> toolPropertiesCache = new HashMap<>();
}
