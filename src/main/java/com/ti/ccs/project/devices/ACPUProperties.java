package com.ti.ccs.project.devices;

import com.ti.ccs.project.ProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class defines the supported property keys for Processor nodes (CPUs)
 */
public abstract class ACPUProperties
{
	
	// Default Endianness for the CPU
	public static final String PROP__DEFAULT_ENDIANNESS = "Endianness";
	// Supported endianness types
	public static final String PROP__SUPPORTED_ENDIANNESS = "SupportedEndianness";
	// Sets the default linker command file
	public static final String PROP__LINKER_CMD_FILE = "LinkerCmd";
	//Sets the default rts library file
	public static final String PROP__RTS_LIB_FILE = "RTSlib";
	// indicates if this is an ELF or COFF CPU
	public static final String PROP__IS_ELF = "IsElfDefault";
	// How early the codegen tool needs to be
	public static final String PROP__MIN_CODEGEN_VERSION = "MinCodegenVersion";
	// How new the codegen tool can be
	public static final String PROP__END_CODEGEN_VERSION = "EndCodegenVersion";

	// default tool chain
	public static final String PROP__DEFAULT_TOOLCHAIN = "DefaultToolChain";

	public static final String PROP__COMPILER_BUILD_OPTIONS = "CompilerBuildOptions";

	public static final String PROP__LINKER_BUILD_OPTIONS = "LinkerBuildOptions";

  public static final String PROP__HEX_BUILD_OPTIONS = "HexBuildOptions";
  public static final String PROP__ENABLE_HEX_TOOL = "EnableHexTool";
  
  public static final String PROP__OBJCOPY_BUILD_OPTIONS = "ObjcopyBuildOptions";
  public static final String PROP__ENABLE_OBJCOPY_TOOL = "EnableObjcopyTool";
  
	public static final String PROP__OPTISHARE_BUILD_OPTIONS = "OptiShareBuildOptions";

	// Files to be copied to the project dir upon project creation - each path delimited by a comma
	public static final String PROP__FILES_TO_COPY = "FilesToCopy";

	// A pre build command to be run
	public static final String PROP__PRE_BUILD_STEP = "PreBuildStep";

	// A post build command to be run
	public static final String PROP__POST_BUILD_STEP = "PostBuildStep";

	// SlaveProjectDirective
	public static final String PROP__SLAVE_PROJECT = "SlaveProject";

	// TRUE if SDK example projects should be promoted 
	public static final String PROP__PROMOTE_SDK_EXAMPLES = "PromoteSDKExamples";
	
	// A directive specifying that a template file for the active toolchain should be
	// overridden with another file
	public static final String PROP__TEMPLATE_FILE_OVERRIDES = "TemplateFileOverrides";
	
	/**
	 * A file path to be copied, optionally flagged with "|excludeFromBuild".
	 */
	public static class FileToCopyDirective  {
		
		public final IPath path;
		
		public final boolean excludeFromBuild;
		
		/**
		 * Parses a comma list such as "a.c|excludeFromBuild, b.h" into a.c with excludeFromBuild
		 * true and b.h with it false. Entries keep input order. Equality is by identity, so a
		 * repeated path yields a second entry.
		 */
		public static Set<FileToCopyDirective> parse(String values)
		{
			Set<FileToCopyDirective> list = new LinkedHashSet<>();

			for (String item : values.split(","))
			{
				if (item == null)
					continue;

				// Only the whole item is trimmed, so flags after the bar must be written without
				// spaces: "a.c| excludeFromBuild" does not set the flag.
				item = item.trim();

				if (item.isEmpty())
					continue;

				List<String> tokens = new ArrayList<>(Arrays.asList(item.split("\\|")));
				String path = tokens.remove(0);

				// Flags other than excludeFromBuild are accepted and ignored.
				Set<String> flags = new HashSet<>(tokens);

				// Interpreted with the host OS separator rules.
				list.add(new FileToCopyDirective(Path.fromOSString(path), flags.contains("excludeFromBuild")));
			}
			return list;
		}
		
		private FileToCopyDirective(IPath path, boolean excludeFromBuild) {
			this.path = path;
			this.excludeFromBuild = excludeFromBuild;
		}

	}

	public static class SlaveProjectDirective
	{
		public final String id;

		public final String slaveCpuId;

		public final String projectDescription;

		public final String projectNameSuffix;

		public final String projectRefVariable;

		public final boolean onByDefault;

		public final Map<String, String> propertyOverrides = new HashMap<String, String>();

		public static SlaveProjectDirective parse(String propertyId, String propertyValue)
		{
			Map<String, String> args = new HashMap<>();

			// The lookbehind keeps an escaped "\;" inside a segment instead of splitting there.
			for (String segment : propertyValue.split("(?<!\\\\);"))
			{
				// Only the first colon separates key and value, so values may contain colons. A
				// later segment with the same key replaces an earlier one.
				String[] pair = segment.trim().split(":", 2);
				
				// A segment without a colon, including an empty one, is stored as a flag with the
				// value "true".
				if (pair.length == 1)
					args.put(pair[0], Boolean.TRUE.toString());
				
				if (pair.length == 2)
					args.put(pair[0], pair[1]);
			}

			String slaveCpuId = args.get("slaveCpuId");
			String projectDescription = ProjectCoreUtils.unquote(args.get("projDesc"));
			String projectNameSuffix = ProjectCoreUtils.unquote(args.get("projNameSuffix"));
			String projectRefVariable = args.get("projRefVar");
			// Only the key's presence counts, so even "onByDefault:false" turns it on.
			boolean onByDefault = args.containsKey("onByDefault");

			Map<String, String> propertyOverrides = new HashMap<String, String>();

			for (Map.Entry<String, String> e : args.entrySet())
			{
				// Keys starting with "@" become overrides named without the "@".
				if (e.getKey().startsWith("@"))
				{
					String name = e.getKey().substring(1);
					String value = ProjectCoreUtils.unquote(e.getValue());
					// Only override values have "\;" turned back into ";". Other arguments keep
					// the backslash.
					value = value.replaceAll("\\\\;", ";");
					propertyOverrides.put(name, value);
				}
			}

			if (slaveCpuId == null)
				return null;
			else
				return new SlaveProjectDirective(propertyId, slaveCpuId, projectDescription, projectNameSuffix,
						projectRefVariable, onByDefault, propertyOverrides);
		}

		private SlaveProjectDirective(String id, String slaveCpuId, String projectDescription,
				String projectNameSuffix, String projectRefVariable, boolean onByDefault,
				Map<String, String> propertyOverrides)
		{
			this.id = id;
			this.slaveCpuId = slaveCpuId;
			this.projectDescription = projectDescription;
			this.projectNameSuffix = projectNameSuffix;
			this.projectRefVariable = projectRefVariable;
			this.onByDefault = onByDefault;
			// The overrides are copied, so later changes to the caller's map do not reach this
			// directive.
			this.propertyOverrides.putAll(propertyOverrides);
		}
	}
}
