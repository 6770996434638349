package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCorePlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Builds the TI compiler's dependency options and rewrites the dependency file it writes. Every
 * prerequisite found also gets an empty rule.
 */
public class CompilerDependencyGenerator_TI extends ADependencyGenerator
{
	@Override
	protected String [] 
	doGetDependencyCommandOptions(
		IPath		dependencyFilePath,
		IPath		sourceFilePath,
		IBuildObject buildContext,
		ITool		tool,
		IConfiguration configuration,
		boolean		needExplicitRuleForFile
		)
	{
		if( !needExplicitRuleForFile )
		{
			/*
			 * Replace the dependency file's name with:
			 *
			 * $(basename $(<F))
			 */
			dependencyFilePath = 
				dependencyFilePath
				.removeLastSegments(1)
				.append("$(basename $(<F))")
				.addFileExtension("d_raw");
		}
		
		// Assembly sources are not excluded here.
		return new String []
		{
			"--preproc_with_compile",
			MessageFormat.format
			(
				"--preproc_dependency=\"{0}\"", 
				dependencyFilePath.toString()
			)
		};
	}
	
	@Override
	protected String
	doPostProcessDependencyFile(BufferedReader in, IPath buildDirectory)
	{
		PrintWriter out = null;
		
		try
		{
			StringWriter outBuffer = new StringWriter();
			
			out = new PrintWriter(new BufferedWriter(outBuffer));

			/*
			 * A file that already starts with the "# FIXED" marker has been
			 * processed before and is left alone. The prerequisites found are
			 * collected so that an empty rule can be written for each of them.
			 */

			String lineIn;
			String lineOut = null;
			
			List<String> prerequisites = new LinkedList<String>();

			while( (lineIn = in.readLine()) != null )
			{
				// Only the first line is checked for the marker. Empty input still yields one
				// blank line from the trailing loop, without the marker.
				if( lineOut == null )
				{
					if( lineIn.contains("# FIXED") )
					{
						return null;
					}
					else
					{
						out.println("# FIXED");
						out.println();
					}
				}
				
				lineOut = lineIn;
				
				if( !lineOut.trim().isEmpty() )
				{
					boolean beginsWithSpace = false;
					Matcher m = Pattern.compile("\\s+(\\S.*)").matcher(lineOut);
					if( beginsWithSpace = m.matches() ) lineOut = m.group(1);

					lineOut = lineOut.trim();
					
					// Does the line end with the backslash symbol (i.e. is line concatenation requested)?
					boolean endsWithBackslash = false;
					// This must run before backslashes are rewritten below, so the continuation
					// mark survives. Double backslashes are collapsed first there, else each pair
					// would become two slashes.
					m = Pattern.compile("(.*\\S)\\s+\\\\").matcher(lineOut);
					if( endsWithBackslash = m.matches() ) lineOut = m.group(1);
					
					// Does the line end with a colon symbol?
					boolean endsWithColon = false;
					m = Pattern.compile("(.*\\S)\\s*:").matcher(lineOut);
					if( endsWithColon = m.matches() ) lineOut = m.group(1);
					
					// Replace double backslash sequences, (\\) with single backslash characters
					lineOut = lineOut.replaceAll( "\\\\\\\\", "\\\\" );

					// Replace backslash sequences (\) not amongst escaped whitespaces (\ ) with forward slash characters
					lineOut = lineOut.replaceAll( "\\\\(?! )", "/" );
					
					// Each side of the first colon followed by whitespace is converted as one path
					// and is not split at whitespace.
					String [] tokens = lineOut.split("\\s*:\\s+", 2);
					
					// Rationalize paths by making them relative to the build directory.
					for( int i = 0; i < tokens.length; i ++ )
					{
						IPath path = Path.fromOSString( tokens[i].trim().replaceAll( "\\\\ ", " " ) );
						if( path.isAbsolute() && buildDirectory.isPrefixOf(path) ) path = path.makeRelativeTo(buildDirectory);
						tokens[i] = path.toString().replaceAll(" ", "\\\\ ");
					}
					
					if( tokens.length > 0 )
					{
						lineOut = tokens[0];
						if( tokens.length == 2 ) lineOut +=  ": " + tokens[1];
					}
					
					// Tally prerequisite files.
					if( tokens.length == 2 ) prerequisites.add(tokens[1]);
					
					if( endsWithColon ) lineOut += ":";
					
					if( endsWithBackslash ) lineOut += " \\";
					
					if( beginsWithSpace ) lineOut = " " + lineOut;
				}
				
				out.println(lineOut);
			}
			
			// Write an empty rule for each prerequisite.
			out.println();
			
			// Each prerequisite gets "name:" followed by a blank line, so make does not stop when
			// a listed file no longer exists.
			for( String prerequisite : prerequisites )
			{
				out.println(prerequisite + ":\n");			
			}
			
			out.flush();

			return outBuffer.getBuffer().toString();
		}
		catch( Exception x )
		{
			ProjectCorePlugin.log(x);
		}
		finally
		{
			if( out != null ) out.close();
		}
		
		return null;
	}
}
