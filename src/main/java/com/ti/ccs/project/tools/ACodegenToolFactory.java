package com.ti.ccs.project.tools;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.tooldefs.generator.core.TemplateProcessor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * An abstract base class that can be subclassed to implement a factory to create the
 * codegen-related classes (subclasses of <tt>CodegenToolType</tt>,
 * <tt>CodegenToolDefinition</tt>, and <tt>CodegenToolDescriptor</tt>) that represent a
 * particular toolchain (e.g., TI, gcc).
 * <p>
 * An ACodegenToolFactory subclass also provides the rule for canonicalizing (i.e.,
 * mapping) a tool definition <tt>Version</tt> value to the version boundary of a matching
 * template file.
 */
public abstract class ACodegenToolFactory {
	/**
	 * The filename prefix of all of the toolchain-specific template files.
	 */
	private static final String TEMPLATE_FILENAME_PREFIX = "template_tool__"; //$NON-NLS-1$

	/**
	 * Cache from (ISA family, requested version) to the canonicalized version. It is written only
	 * inside the synchronized canonicalizeToolDefinitionVersion. A null result is never stored, so
	 * failed lookups are retried on every call.
	 */
	private final Map<Key, Version> definitionVersionsToCanonicalizedVersions = new HashMap<Key, Version>();
	/**
	 * Keyed by the canonicalized version, not the requested one. generateToolDefinitionFile finds
	 * a template only for versions this factory has already canonicalized.
	 */
	private final Map<Key, String> canonicalizedDefinitionVersionsToTemplateFilePaths = new HashMap<Key, String>();

	/**
	 * Maps a definition version to the version boundary of the newest template
	 * (templates/toolDefinitions/ISA_FAMILY/template_tool__*) file that is not newer than
	 * it, and remembers the template file so that a tool definition file can later be
	 * generated from it. Results are cached per ISA family and version.
	 * 
	 * @param definitionVersion the version to be canonicalized.
	 * @param type the codegen tool type of the version to be canonicalized.
	 * 
	 * @return a canonicalized version, or <code>null</code> if no template folder exists
	 *         for the ISA family or the templates could not be located.
	 */
	public synchronized Version canonicalizeToolDefinitionVersion(Version definitionVersion, CodegenToolType type) {
		ISAFamily isaFamily = type.getISAFamily();
		final Key key = new Key(isaFamily, definitionVersion);
		
		Version canonicalizedDefinitionVersion = definitionVersionsToCanonicalizedVersions.get(key);
		if (canonicalizedDefinitionVersion != null) {
			return canonicalizedDefinitionVersion;
		}
		
		try {
			Version basicCompatibleVersion = definitionVersion.getBasicCompatible();
			// FileLocator.toFileURL yields a file: URL, extracting the bundle entry to disk if
			// needed, so the templates can be read through java.io.File.
			URL templatesFolderURL = FileLocator.toFileURL(getHostBundle().getEntry("templates")); //$NON-NLS-1$
			File templatesFolder = new File(templatesFolderURL.getPath());
			// Locale.ENGLISH keeps the lower-cased folder name independent of the default locale.
			IPath templateParentFolderPath = Path.fromOSString("toolDefinitions/" + isaFamily.getId().toLowerCase(Locale.ENGLISH)); //$NON-NLS-1$
			File templateParentFolder = new File(templatesFolder, templateParentFolderPath.toString());
			if (!templateParentFolder.isDirectory()) {
				return null;
			}
			File[] templateFiles = templateParentFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(TEMPLATE_FILENAME_PREFIX);
				}
			});
			
			// newest version boundary first
			List<File> templateFileList = new LinkedList<File>(Arrays.asList(templateFiles));
			// Sorted by version boundary, newest first, so the loop below meets the newest usable
			// boundary first.
			Collections.sort(templateFileList, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					return extractVersionBoundary(file2).compareTo(extractVersionBoundary(file1));
				}
			});
			
			Version templateVersionBoundary = null;
			Version higherVersionBoundary = null;
			String templateFilePath = null;
			// Stops at the first boundary not newer than the requested version.
			// higherVersionBoundary keeps the last newer boundary skipped. Example: boundaries
			// 5.2, 5.0, 4.0 and version 5.1 select the 5.0 template, with 5.2 as the higher
			// boundary.
			for (File templateFile : templateFileList) {
				templateVersionBoundary = extractVersionBoundary(templateFile);
				if (!definitionVersion.isOlderThan(templateVersionBoundary)) {
					templateFilePath = templateParentFolderPath.append(templateFile.getName()).toString();
					break;
				}
				higherVersionBoundary = templateVersionBoundary;
			}
			// Every template is newer than the requested version, or the folder holds no
			// templates.
			if (templateFilePath == null) {
				return null;
			}
			// A template from another major version, such as 4.0 for 5.1, does not supply the
			// version; the basic compatible version of the request is used instead.
			if (templateVersionBoundary.major == definitionVersion.major) {
				canonicalizedDefinitionVersion = templateVersionBoundary;
			} else {
				canonicalizedDefinitionVersion = basicCompatibleVersion;
			}
			// Sets the upper limit of supported newer versions: the next newer boundary if it
			// shares the major version, else basicCompatibleVersion.increment(1, 0). Example: 5.1
			// becomes 5.0, supporting up to 5.2.
			if (higherVersionBoundary != null && higherVersionBoundary.major == canonicalizedDefinitionVersion.major) {
				canonicalizedDefinitionVersion = canonicalizedDefinitionVersion.setSupportsNewerVersionsUpto(higherVersionBoundary);
			} else {
				canonicalizedDefinitionVersion = canonicalizedDefinitionVersion.setSupportsNewerVersionsUpto(basicCompatibleVersion.increment(1, 0));
			}
			definitionVersionsToCanonicalizedVersions.put(key, canonicalizedDefinitionVersion);
			// Stored under the canonicalized version because that is the value later passed to
			// generateToolDefinitionFile.
			canonicalizedDefinitionVersionsToTemplateFilePaths.put(new Key(isaFamily, canonicalizedDefinitionVersion), templateFilePath);
			return canonicalizedDefinitionVersion;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * This is called by a <tt>CodegenToolDefinition</tt> to generate a tool definition
	 * file based on a specified canonicalized version and return a reference to the
	 * generated file. The method call is short-circuited when a file with a filename that
	 * matches the generated file already exists in the specified output directory.
	 * 
	 * @param isaFamily the ISA Family whose tool definition file is needed.
	 * @param canonicalizedDefinitionVersion the canonicalized version value (which must
	 *            correspond to a version listed in a template file) whose corresponding
	 *            tool definition file is needed.
	 * @param outputDirectory the directory in which the file should be created (or where
	 *            it already exists).
	 * 
	 * @return the file, or <code>null</code> if for any reason it doesn't exist.
	 */
	public File generateToolDefinitionFile(ISAFamily isaFamily, Version canonicalizedDefinitionVersion, File outputDirectory) {
		// The output is named "<ISA id>_<version>.xml". An existing file with that name is
		// returned as is and never regenerated.
		File outputFile = new File(outputDirectory, isaFamily.getId() + "_" + canonicalizedDefinitionVersion.toString() + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (outputFile.isFile()) {
			return outputFile;
		}

		try {
			URL bundleRootURL = FileLocator.toFileURL(getHostBundle().getEntry("/")); //$NON-NLS-1$
			File bundleRoot = new File(bundleRootURL.getPath());
			// Present only if canonicalizeToolDefinitionVersion produced this version for this
			// family in this factory instance.
			String templateFilePath = canonicalizedDefinitionVersionsToTemplateFilePaths.get(new Key(isaFamily, canonicalizedDefinitionVersion));
			new TemplateProcessor(bundleRoot, isaFamily.getDescriptor(), canonicalizedDefinitionVersion.toString()).run(templateFilePath, outputFile);
			// Absence of the output file after processing is reported as null, the same as an I/O
			// failure.
			if (!outputFile.isFile()) {
				return null;
			}
			return outputFile;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Returns the Bundle for the toolchain-specific plugin that provides support for a
	 * specific codegen toolchain (e.g., gcc, IAR).
	 * 
	 * @return the Bundle.
	 */
	protected abstract Bundle getHostBundle();
	
	/**
	 * Returns a new <tt>CodegenToolType</tt> instance that corresponds to the specified
	 * ISAFamily value and ToolChain value.
	 */
	public abstract CodegenToolType createToolType(ISAFamily isaFamily, CCStudioCoreTypes.ToolChain toolChain);

	/**
	 * Returns a new <tt>CodegenToolDefinition</tt> instance that corresponds to the
	 * specified Version value and CodegenToolType instance, or <code>null</code> if the
	 * factory does not provide one.
	 */
	public abstract CodegenToolDefinition createToolDefinition(Version version, CodegenToolType type);

	/**
	 * Returns a new <tt>CodegenToolDescriptor</tt> instance that corresponds to the
	 * specified Version value, Path value, and CodegenToolDefinition instance.
	 */
	public abstract CodegenToolDescriptor createToolDescriptor(Version descriptorVersion, IPath location, CodegenToolDefinition definition);

	/**
	 * Extracts from a file (expected to be a toolchain-specific template file) an
	 * appropriately formatted version value.
	 * 
	 * @param templateFile the file.
	 * @return the version.
	 */
	private static Version extractVersionBoundary(File templateFile) {
		// Example: "template_tool__abc_5.2.xml" loses its extension and prefix to give "abc_5.2",
		// and the text after the first '_' gives "5.2". If there is no '_', indexOf returns -1 and
		// the whole suffix is parsed.
		String fileName = Path.fromOSString(templateFile.getName()).removeFileExtension().toString();
		String fileNameSuffix = fileName.substring(TEMPLATE_FILENAME_PREFIX.length());
		return Version.parse(fileNameSuffix.substring(fileNameSuffix.indexOf('_') + 1));
	}
	
	/**
	 * Equality and hash use both the ISA family and the version, so one version may map
	 * differently per family.
	 */
	private class Key {
		private final ISAFamily isaFamily;
		private final Version definitionVersion;

		public Key(ISAFamily isaFamily, Version definitionVersion) {
			this.isaFamily = isaFamily;
			this.definitionVersion = definitionVersion;
		}

		@Override
		public int hashCode() {
			return isaFamily.hashCode() ^ definitionVersion.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Key)) {
				return false;
			}
			final Key other = (Key) obj;
			if (isaFamily.equals(other.isaFamily) && definitionVersion.equals(other.definitionVersion)) {
				return true;
			}
			return false;
		}
	}
}
