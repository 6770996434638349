package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.options.DirectoryOptionApplicabilityCalculator;
import com.ti.ccs.project.settings.SystemProjectSettings;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This IXManagedOutputNameProvider determines the output file name
 * of a TI compiler job based on the job's input name.
 */
public class CompilerOutputNameProvider implements IXManagedOutputNameProvider
{
	/**
	 * A tool listed as suppressed for the project, matched by identity, yields no outputs.
	 * Otherwise the common code runs with build kind 0.
	 */
	public IPath[] getOutputNames
	(
		ITool	tool, 
		IPath[] primaryInputNames
	)
	{
		IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);

		IProject project = configuration.getOwner().getProject();

		/*
		 * Check if this tool is a suppressed tool.
		 */
		
		ITool[] suppressedTools = SystemProjectSettings.getSuppressedTools(project);
		
		if( suppressedTools != null )
		{
			for( ITool suppressedTool : suppressedTools )
			{
				if( suppressedTool == tool ) return new IPath[]{};
			}
		}

		/*
		 * Invoke common code
		 */
		return getAllOutputNames(tool, primaryInputNames, 0);
	}

	/**
	 * Yields no names when there are no inputs, and in program compilation mode also when the
	 * makefile state or its first input name is missing. Otherwise it yields exactly one primary
	 * name.
	 */
	public IPath[] getAllOutputNames
	(
		ITool	tool, 
		IPath[] primaryInputNames,
		int		buildKind
	)
	{
		if( primaryInputNames.length == 0 ) return new IPath[]{};

		IPath inputName = null;
		
		IConfiguration configuration = ProjectCoreUtils.getConfiguration(tool);
		
		CCStudioCoreTypes.ToolChain toolChain = ProjectCoreUtils.getToolChain(configuration);

		IProject project = configuration.getOwner().getProject();
		
		List<IPath> secondaryInputNames = new LinkedList<IPath>();
		
		boolean isInProgramCompilationMode = 
			ProjectCoreUtils.isInProgramCompilationMode(tool);
		
		CCSMakefileGenerator.MakefileGeneratorState state =
			CCSMakefileGenerator.state(configuration);

		if( isInProgramCompilationMode )
		{
			if( state == null ) return new IPath[]{};
			
			IFile currentFile = (IFile)state.getCurrentResource();

			/*
			 * In program compilation mode the output is named after the first
			 * input file; assembly source inputs become secondary inputs.
			 */
			if( !ProjectCoreUtils.isFileExemptFromProgramCompilationMode(currentFile, configuration) )
			{
				if( state.getFirstInputFileName() == null ) return new IPath[]{};

				inputName = new Path( state.getFirstInputFileName() );

				for( IPath primaryInputName : primaryInputNames )
				{
					if
					(
						ProjectCoreUtils.isFileOfContentType
						(
							primaryInputName.lastSegment(),
							"com.ti.ccs.project.asmSource"
						)
					)
					{
						secondaryInputNames.add( primaryInputName );
					}
				}
			}
			else
			{
				inputName = primaryInputNames[0];
			}
		}
		else
		{
			inputName = primaryInputNames[0];
		}

		/*
		 * Setup paths
		 */
		IPath buildDirectory = ProjectCoreUtils.getBuildDirectory(configuration);

		// This is null in automatic mode. Passing true creates the directory on disk as a side
		// effect of naming.
		IPath objDirectory = 
			getExplicitObjDirectoryPath(inputName, tool, project, buildDirectory, true);

		/*
		 * Convert secondary files to output names.
		 */
		if( !secondaryInputNames.isEmpty() )
		{
			// The set drops duplicate output names while keeping input order. Secondary names
			// exist only in program compilation mode, where state was already checked for null.
			Set<IPath> secondaryOutputNames = new LinkedHashSet<IPath>();

			for( IPath secondaryInputName : secondaryInputNames )
			{
				secondaryOutputNames.add
				(
					convertToOutputName
					(
						secondaryInputName,
						tool,
						project,
						objDirectory,
						buildDirectory,
						toolChain,
						isInProgramCompilationMode
					)
				);
			}

			/*
			 * Inform the makefile generator of secondary
			 * output files created by compiling secondary
			 * input files.
			 */
			
			state.setSecondaryOutputFilePaths(secondaryOutputNames);
		}

		/*
		 * Convert primary input's name to a primary output name
		 */
		return new IPath[]
			{
				convertToOutputName
				(
					inputName,
					tool,
					project,
					objDirectory,
					buildDirectory,
					toolChain,
					isInProgramCompilationMode
				)
			};
	}
	
	public IPath[] getReferencedNames
	(
		ITool tool, 
		IPath[] primaryInputNames
	)
	{
		return null;
	}
	
	/**
	 * Returns null in automatic mode. A folder under the build directory comes back as "./..." and
	 * one reaching above it through ".." as an absolute path; e.g. with build directory
	 * /w/p/Debug, /w/p/Debug/obj gives ./obj.
	 */
	static public IPath
	getExplicitObjDirectoryPath
	(
		IPath inputName,
		ITool tool,
		IProject project,
		IPath buildDirectory,
		boolean createIfNecessary
		)
	{
		if
		(
			DirectoryOptionApplicabilityCalculator.
			inAutomaticMode(tool)
		)
		{
			return null;
		}

		IOption objDirectoryOption = ProjectCoreUtils.getObjDirectoryOption(tool);

		String value = (String)objDirectoryOption.getValue();

		value = ProjectCoreUtils.expandMacros(value, objDirectoryOption, tool);

		IPath objDirectory = Path.fromOSString(value);

		if
		(
			DirectoryOptionApplicabilityCalculator.inManualMode(tool)
		)
		{
			/*
			 * For absolute input path names, keep the input's folder structure
			 * below the object directory.
			 */
			if( inputName.isAbsolute() )
			{
				/*
				 * The relative folder is taken with respect to the build directory,
				 * else the project location, else the project-relative folder of a
				 * linked file resource in this project.
				 */
				IPath relativePath = null;

				// E.g. build directory /w/p/Debug and input /w/p/Debug/gen/a.c give the relative
				// folder gen.
				if( buildDirectory.isPrefixOf(inputName) )
				{
					relativePath = 
						inputName
						.removeFirstSegments(buildDirectory.segmentCount())
						.setDevice(null)
						.makeRelative()
						.removeLastSegments(1);
				}
				else if( project.getLocation().isPrefixOf(inputName) )
				{
					relativePath =
						inputName
						.removeFirstSegments(project
						.getLocation().segmentCount())
						.setDevice(null)
						.makeRelative()
						.removeLastSegments(1);
				}
				else
				{
					IFile[] files =
						ResourcesPlugin.getWorkspace().getRoot()
							.findFilesForLocationURI(ProjectCoreUtils.asURI(inputName));
					
					// One location can map to files in several projects; only matches in this
					// project count.
					if( files != null && files.length != 0 )
					{
						IFile projectFile = null;
						
						for( IFile file : files )
						{
							if( file.getProject().equals(project) )
							{
								if( projectFile != null )
								{
									/*
									 * More than one file of this project matches;
									 * the relative path is ambiguous, so none is used.
									 */
									projectFile = null;
									break;
								}
								
								projectFile = file;
							}
						}
						
						if( projectFile != null )
						{
							boolean isTypeLinked =
								projectFile.isLinked(IResource.CHECK_ANCESTORS);
							
							// Only a linked file, or one under a linked folder, contributes its
							// project-relative folder.
							if( isTypeLinked )
							{
								relativePath = 
									projectFile.getProjectRelativePath().removeLastSegments(1);
							}
						}
					}
				}

				if( relativePath != null )
				{
					objDirectory = objDirectory.append(relativePath);
				}
			}
		}

		// The absolute form is kept for creating the directory, while objDirectory becomes the
		// returned form.
		IPath absoluteObjDirectory = objDirectory;

		/*
		 * Is this absolute path of the object directory located under the build directory?
		 */
		if( objDirectory.isAbsolute() )
		{
			if( buildDirectory.isPrefixOf(objDirectory) )
			{
				/*
				 * Make it relative to the build directory.
				 */
				objDirectory =
					objDirectory
					.removeFirstSegments(buildDirectory.segmentCount())
					.setDevice(null)
					.makeRelative();
			}
		}

		if( !objDirectory.isAbsolute() )
		{
			/*
			 * A relative object directory is relative to the build directory.
			 * One that goes above the build directory ("..") is replaced by
			 * its absolute path.
			 */
			absoluteObjDirectory = buildDirectory.append(objDirectory);

			// An empty path gives "." alone; e.g. obj gives ./obj.
			if( objDirectory.isEmpty() || !objDirectory.segment(0).equals("..") )
			{
				/*
				 * It's OK to use a period (".") to represent the build directory since
				 * we can assume the compiler driver will run with the build directory
				 * as its current directory
				 */
				objDirectory = Path.fromOSString(".").append(objDirectory);
			}
			else
			{
				/*
				 * Use the absolute path.
				 */
				objDirectory = absoluteObjDirectory;
			}
		}

		/*
		 * Create directory if necessary
		 */
		if( createIfNecessary )
		{
			// The absolute form is used so that creation does not depend on the current directory.
			File objDirectoryFile = absoluteObjDirectory.toFile();

			if( !objDirectoryFile.isDirectory() ) objDirectoryFile.mkdirs();
		}

		return objDirectory;
	}

	/**
	 * The extension comes from the option without its leading dot, e.g. ".o" gives "o". A missing
	 * or blank value falls back to "obj" for the TI tool chain and "o" otherwise.
	 */
	static public String
	getOutputExtension(ITool tool, CCStudioCoreTypes.ToolChain toolChain)
	{
		String outputExtension = null;
				
		/*
		 * Does the option control the object file extension?
		 */
		IOption objExtensionOption = ProjectCoreUtils.getObjExtensionOption(tool);

		if( objExtensionOption != null )
		{
			outputExtension = (String) objExtensionOption.getValue();

			if( outputExtension != null )
			{
				if( outputExtension.trim().length() == 0 ) outputExtension = null;
			}
			
			if( outputExtension != null )
			{
				if( outputExtension.startsWith(".") )
				{
					outputExtension = outputExtension.substring(1);
				}
			}
		}

		/*
		 * Need to compute extension name?
		 */
		if( outputExtension == null )
		{
			outputExtension = (toolChain == CCStudioCoreTypes.ToolChain.TI) ? "obj" : "o";
		}
		
		return outputExtension;
	}

	static private IPath
	convertToOutputName
	(
		IPath					inputName,
		ITool					tool,
		IProject				project,
		IPath					objDirectory,
		IPath					buildDirectory,
		CCStudioCoreTypes.ToolChain	toolChain,
		boolean				isInProgramCompilationMode
	)
	{
		// "%" is make's pattern stem, so outside program compilation mode the name is a pattern
		// such as ./obj/%.obj.
		IPath baseName = Path.fromOSString("%"); 

		// In program compilation mode the stem is fixed to the input's base name, e.g. main.c
		// gives main.
		if( isInProgramCompilationMode )
		{
			/*
			 * Identify the basename of the file:
			 */

			baseName =	Path.fromOSString( inputName.removeFileExtension().lastSegment() );
		}

		if( objDirectory != null )
		{
			baseName = objDirectory.append(baseName);
		}
		else
		{
			// For absolute input path names, keep the input's folder relative to the
			// build directory or, failing that, to the project location.
			if( inputName.isAbsolute() )
			{
				IPath relativePath = null;
				
				if( buildDirectory.isPrefixOf(inputName) )
				{
					relativePath =
						inputName
						.removeFirstSegments(buildDirectory.segmentCount())
						.setDevice(null)
						.makeRelative()
						.removeLastSegments(1);
				}
				else if( project.getLocation().isPrefixOf(inputName) )
				{
					relativePath =
						inputName
						.removeFirstSegments(project
						.getLocation().segmentCount())
						.setDevice(null)
						.makeRelative()
						.removeLastSegments(1);
				}
				
				// E.g. an input directly in the build directory gives ./%.obj or ./%.o.
				if( relativePath != null )
				{
					/*
					 * An empty relative folder is written as ".".
					 */
					if( relativePath.isEmpty() ) 
						relativePath = Path.fromOSString(".");
					
					baseName = relativePath.append(baseName);
				}
			}
		}
		
		return baseName.addFileExtension(getOutputExtension(tool,toolChain));
	}
}
