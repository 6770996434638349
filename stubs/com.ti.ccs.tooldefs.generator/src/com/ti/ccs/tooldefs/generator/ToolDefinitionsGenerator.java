/*
 * Stand-in for CCS's ToolDefinitionsGenerator (com.ti.ccs.tooldefs.generator): only the members com.ti.ccs.project calls.
 * It writes registry contributions (plugin.xml form) from the templates in the bundle's templates/ folder:
 * <final>/<ISA>.xml, the family definition (extension com.ti.ccs.project.<ISA> of com.ti.ccs.project.buildDefinitions),
 * and <final>/<ISA>_<major.minor>.xml, the definition of a compiler version (extension com.ti.ccs.project.<ISA>_<major.minor>),
 * after recording the compiler installation in <native>/<ISA>_<full version>.xml.
 */
package com.ti.ccs.tooldefs.generator;

import com.ti.ccs.tooldefs.generator.core.TemplateProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolDefinitionsGenerator {

	public static class ISAFamilyDescriptor {
		public final String id;
		public final String name;
		public final String buildToolFamilyName;

		public ISAFamilyDescriptor(String id, String name, String buildToolFamilyName) {
			this.id = id;
			this.name = name;
			this.buildToolFamilyName = buildToolFamilyName;
		}
	}

	/** Metadata of a build object (option or enumerated option value) of a tool definition. */
	public abstract static class ABuildObjectMetadata {
	}

	public static class OptionMetadata extends ABuildObjectMetadata {
		/** the command-line flags a deprecated option migrates to */
		public final String chain;
		public final boolean hide;
		public final OptionDeprecationDetails deprecate;

		public OptionMetadata(String id, String chain, boolean hide, OptionDeprecationDetails deprecate) {
			this.chain = chain;
			this.hide = hide;
			this.deprecate = deprecate;
		}
	}

	public static class EnumeratedOptionValueMetadata extends ABuildObjectMetadata {
		public final ValueDeprecationDetails deprecate;

		public EnumeratedOptionValueMetadata(String id, ValueDeprecationDetails deprecate) {
			this.deprecate = deprecate;
		}

		public ValueDeprecationDetails getDeprecationDetails() {
			return deprecate;
		}
	}

	public abstract static class ADeprecationDetails {
		public enum Severity {
			INFO, WARNING, ERROR;

			/** @return the severity of that name (ignoring case), or null */
			public static Severity fromString(String name) {
				for (Severity severity : values()) {
					if (severity.name().equalsIgnoreCase(name))
						return severity;
				}
				return null;
			}
		}

		public final String diagnostic;

		protected ADeprecationDetails(String diagnostic) {
			this.diagnostic = (diagnostic != null) ? diagnostic : ""; //$NON-NLS-1$
		}
	}

	public static class OptionDeprecationDetails extends ADeprecationDetails {
		public OptionDeprecationDetails(Severity severity, String diagnostic) {
			super(diagnostic);
		}
	}

	public static class ValueDeprecationDetails extends ADeprecationDetails {
		/** the command-line flags a deprecated value maps to */
		public final String mapsTo;
		public final boolean isVisible;

		public ValueDeprecationDetails(Severity severity, String diagnostic, String mapsTo, boolean isVisible) {
			super(diagnostic);
			this.mapsTo = mapsTo;
			this.isVisible = isVisible;
		}
	}

	private static final Pattern MAJOR_MINOR = Pattern.compile("(\\d+)\\.(\\d+)"); //$NON-NLS-1$

	private final File bundleRoot;
	private final File cacheDirectory;

	public ToolDefinitionsGenerator(File bundleRoot, File cacheDirectory) {
		this.bundleRoot = bundleRoot;
		this.cacheDirectory = cacheDirectory;
	}

	/** @return the folder of the generated definitions, or its sub-folder of that path */
	public File getFinalOutputDirectory(String subPath) {
		File directory = new File(cacheDirectory, "final"); //$NON-NLS-1$
		return (subPath != null) ? new File(directory, subPath) : directory;
	}

	/** @return the folder of the records of the compiler installations the definitions were generated for */
	public File getGeneratedNativeDefinitionOutputDirectory() {
		return new File(cacheDirectory, "native"); //$NON-NLS-1$
	}

	public File generateFamilyDefinitionFile(ISAFamilyDescriptor family) throws IOException {
		File outputFile = new File(getFinalOutputDirectory(null), family.id + ".xml"); //$NON-NLS-1$
		new TemplateProcessor(bundleRoot, family, null).run("family.xml", outputFile); //$NON-NLS-1$
		return outputFile;
	}

	/**
	 * @param toolDirectory the compiler's installation folder
	 * @param clName the name of its compiler shell, in bin/
	 * @param version its full version
	 * @param nativeFile the record of an installation of that version made before, or null to make one
	 */
	public File generateToolDefinitionFile(File toolDirectory, String clName, String version, ISAFamilyDescriptor family, File nativeFile) throws IOException {
		if (nativeFile == null) {
			nativeFile = new File(getGeneratedNativeDefinitionOutputDirectory(), family.id + "_" + version + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			nativeFile.getParentFile().mkdirs();
			Files.write(nativeFile.toPath(), ("<nativeDefinition isaFamily=\"" + TemplateProcessor.escape(family.id) //$NON-NLS-1$
					+ "\" version=\"" + TemplateProcessor.escape(version) //$NON-NLS-1$
					+ "\" tool=\"" + TemplateProcessor.escape(new File(new File(toolDirectory, "bin"), clName).getPath()) + "\"/>\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.getBytes(StandardCharsets.UTF_8));
		}
		Matcher m = MAJOR_MINOR.matcher(version);
		String basicVersion = m.find() ? Integer.parseInt(m.group(1)) + "." + Integer.parseInt(m.group(2)) : version; //$NON-NLS-1$
		File outputFile = new File(getFinalOutputDirectory(null), family.id + "_" + basicVersion + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		new TemplateProcessor(bundleRoot, family, basicVersion).run("tool.xml", outputFile); //$NON-NLS-1$
		return outputFile;
	}
}
