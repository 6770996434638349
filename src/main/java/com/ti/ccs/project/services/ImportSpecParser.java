package com.ti.ccs.project.services;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.templates.IProjectTemplate;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for .importspec files, which list the projects to import together and the files to copy
 * into the importing project:
 * <pre>
 * &lt;importSpec&gt;
 *   &lt;project location="../driverlib" action="copy|link"/&gt;
 *   &lt;file path="../common/board.c" targetDirectory="src" targetName="board.c"/&gt;
 * &lt;/importSpec&gt;
 * </pre>
 * Relative locations are relative to the directory of the .importspec file.
 */
public final class ImportSpecParser
{
	/**
	 * Parser .importspec file extension
	 */
	public static final String IMPORTSPEC_FILE_EXTENSION = "importspec"; //$NON-NLS-1$

	/**
	 * Descriptor of an import specification.
	 */
	public static class ImportSpecDescriptor
	{
		/** The absolute locations of the projects to import, in the order listed, each with how it is imported. */
		public final Map<IPath, IProjectTemplate.FileData.Action> projectLocations = new LinkedHashMap<IPath, IProjectTemplate.FileData.Action>();
		/** The files to copy into the importing project. */
		public final Collection<IProjectTemplate.FileData> filesToCopy = new LinkedList<IProjectTemplate.FileData>();
	}

	/**
	 * .importspec file to parse
	 */
	private final File specFile;

	/**
	 * Creates parser object for .importspec file.
	 *
	 * @param specFile
	 *            .importspec file to parse
	 */
	public ImportSpecParser(File specFile)
	{
		this.specFile = specFile;
	}

	/**
	 * Finds the .importspec file in a project directory.
	 *
	 * @return the first .importspec file (by name) in the directory, or {@code null} if there is none
	 */
	public static File findProjectImportSpecFile(IPath projectDir)
	{
		// listFiles gives null if the path is not a directory or cannot be read.
		File[] specFiles = projectDir.toFile().listFiles((dir, name) -> name.endsWith('.' + IMPORTSPEC_FILE_EXTENSION));
		if ((specFiles == null) || (specFiles.length == 0))
			return null;
		// Sorted so the same file is picked whatever order the file system lists them in.
		Arrays.sort(specFiles);
		return specFiles[0];
	}

	/**
	 * Finds the .importspec file of a project.
	 *
	 * @return the .importspec file, or {@code null} if the project has none
	 */
	public static IFile findProjectImportSpecFile(IProject project)
	{
		File specFile = findProjectImportSpecFile(project.getLocation());
		// The file is looked up by name at the project root, where it was found.
		return (specFile != null) ? project.getFile(specFile.getName()) : null;
	}

	/**
	 * Parses the .importspec file.
	 *
	 * @return the descriptor of the file; empty if the file cannot be read
	 */
	public ImportSpecDescriptor parse()
	{
		ImportSpecDescriptor descriptor = new ImportSpecDescriptor();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities, external DTDs and XInclude are off, so parsing reads nothing
			// beyond the spec file itself. A parser that lacks one of these features throws here,
			// which leaves the descriptor empty.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(specFile).getDocumentElement();

			IPath specDir = Path.fromOSString(specFile.getAbsoluteFile().getParent());
			// Only direct children of the root are read; the root's own name is not checked.
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (!(node instanceof Element))
					continue;
				Element element = (Element) node;
				// getAttribute gives an empty string for a missing attribute, so an entry without
				// location (or path, below) is skipped.
				if ("project".equals(element.getNodeName()) && !element.getAttribute("location").isEmpty()) //$NON-NLS-1$ //$NON-NLS-2$
				{
					IPath location = Path.fromOSString(element.getAttribute("location")); //$NON-NLS-1$
					if (!location.isAbsolute())
						location = specDir.append(location);
					IProjectTemplate.FileData.Action action = IProjectTemplate.FileData.Action.fromString(element.getAttribute("action")); //$NON-NLS-1$
					// When fromString gives null, the project is linked. A location listed twice
					// keeps its first position but takes the later action.
					descriptor.projectLocations.put(location, (action != null) ? action : IProjectTemplate.FileData.Action.LINK);
				}
				else if ("file".equals(element.getNodeName()) && !element.getAttribute("path").isEmpty()) //$NON-NLS-1$ //$NON-NLS-2$
				{
					// Files are always copied; a missing target attribute is passed as null, not
					// empty, with the spec's directory as base.
					descriptor.filesToCopy.add(new IProjectTemplate.FileData(ProjectCoreUtils.asURI(element.getAttribute("path")), //$NON-NLS-1$
							ProjectCoreUtils.asPath(attribute(element, "targetDirectory")), attribute(element, "targetName"), //$NON-NLS-1$ //$NON-NLS-2$
							IProjectTemplate.FileData.Action.COPY, false, false, specDir));
				}
			}
		}
		catch (Exception x)
		{
			// Entries read before a failure stay in the descriptor.
			ProjectCorePlugin.log(x);
		}
		return descriptor;
	}

	private static String attribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
