/*
 * Produces GCC-style dependency options for compiling a source file and later rewrites the
 * generated dependency file into a "# FIXED" form that make can include. Assembly sources get no
 * options. Otherwise, the dependency file and its rule target are named either through make
 * expressions or through the computed object file path. The rewrite keeps each line's shape but
 * normalizes slashes and shortens absolute paths that lie under the build directory.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CompilerDependencyGenerator_TICLANG extends ADependencyGenerator {
	@Override
	protected String[] doGetDependencyCommandOptions(
			IPath dependencyFilePath,
			IPath sourceFilePath,
			IBuildObject buildContext,
			ITool tool,
			IConfiguration configuration,
			boolean needExplicitRuleForFile
			) {
		/*
		 * No dependency options are generated for assembly language
		 * source files.
		 */

		if (
				ProjectCoreUtils.isFileOfContentType(
						sourceFilePath.lastSegment(),
						"com.ti.ccs.project.asmSource"
						)
		) {
			// Null rather than an empty array means no dependency options for assembly sources,
			// judged by the file name's content type.
			return null;
		}

		// Under a pattern rule the file name must come from make per source, e.g. "obj/bar.d"
		// becomes "obj/$(basename $(<F)).d_raw".
		if (!needExplicitRuleForFile) {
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

		String mf = MessageFormat.format("-MF\"{0}\"", dependencyFilePath);

		String mt = "-MT\"$(@)\"";

		// A literal target is needed here: the object extension replaces the dependency extension.
		// If only the resource configuration applies, the path already holds the make expression,
		// giving "$(basename $(<F)).o" for non-TI tool chains.
		if
		(
				needExplicitRuleForFile
						|| (buildContext instanceof IResourceConfiguration)
		) {
			/*
			 * Compute the path of the output file.
			 */
			IPath outputFilePath =
					dependencyFilePath
							.removeFileExtension()
							.addFileExtension
									(
											CompilerOutputNameProvider.getOutputExtension(tool, ProjectCoreUtils.getToolChain(configuration))
									);

			mt = MessageFormat.format
					(
							"-MT\"{0}\"",
							GnuMakefileGenerator.escapeWhitespaces(outputFilePath.toString())
					);
		}

		// -MMD emits dependencies while compiling, leaving out system headers, and -MP adds an
		// empty rule for each header.
		return new String[] {"-MMD", "-MP", mf, mt};
	}

	@Override
	protected String
	doPostProcessDependencyFile(BufferedReader in, IPath buildDirectory) {
		PrintWriter out = null;

		try {
			StringWriter outBuffer = new StringWriter();

			out = new PrintWriter(new BufferedWriter(outBuffer));

			/*
			 * A file that already starts with the "# FIXED" marker has been
			 * processed before and is left alone.
			 */
			String lineIn;
			String lineOut = null;

			while( (lineIn = in.readLine()) != null )
			{
				// Only the first line is checked for the marker; finding it returns null, and the
				// finally block still closes the writer.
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
					// A continuation line's leading whitespace is stripped, and one space is put
					// back after the rewrite.
					if( beginsWithSpace = m.matches() ) lineOut = m.group(1);

					lineOut = lineOut.trim();

					// Does the line end with the backslash symbol (i.e. is line concatenation requested)?
					boolean endsWithBackslash = false;
					// Only a backslash preceded by whitespace counts as a continuation; it is
					// removed here and appended again as " \".
					m = Pattern.compile("(.*\\S)\\s+\\\\").matcher(lineOut);
					if( endsWithBackslash = m.matches() ) lineOut = m.group(1);

					// Does the line end with a colon symbol?
					boolean endsWithColon = false;
					m = Pattern.compile("(.*\\S)\\s*:").matcher(lineOut);
					if( endsWithColon = m.matches() ) lineOut = m.group(1);

					// Replace backslash (\) characters that do not escape a space with forward slash (/) characters.
					lineOut = lineOut.replaceAll( "\\\\(?! )", "/" );

					// The split needs whitespace after the colon, so drive letters stay inside
					// paths; at most one split is made, into target and prerequisites.
					String [] tokens = lineOut.split("\\s*:\\s+", 2);

					List<String> paths = new LinkedList<String>();
					List<String> paths_fixed = new LinkedList<String>();

					// Split each path by any whitespace not preceded by a backslash
					if( tokens.length > 0 ) paths.addAll( Arrays.asList( tokens[0].split("(?<!\\\\)\\s+") ) );
					if( tokens.length == 2 )
					{
						paths.add(":");
						paths.addAll( Arrays.asList( tokens[1].split("(?<!\\\\)\\s+") ) );
					}

					// Rationalize paths by making them relative to the build directory.
					for( String pathString : paths )
					{
						if( pathString.equals(":") )
						{
							paths_fixed.add( pathString );
						}
						else
						{
							// With build directory "/w/Debug", "/w/Debug/inc/x\ y.h" is parsed as
							// "inc/x y.h" and written back as "inc/x\ y.h".
							IPath path = Path.fromOSString(pathString.trim().replaceAll( "\\\\ ", " " ));

							if( path.isAbsolute() )
							{
								if( buildDirectory.isPrefixOf(path) ) path = path.makeRelativeTo(buildDirectory);
							}

							paths_fixed.add( path.toString().replaceAll(" ", "\\\\ ") );
						}
					}

					if( !paths_fixed.isEmpty() )
					{
						lineOut = "";

						for( String pathString : paths_fixed )
						{
							// The colon marker attaches to the previous path without a space, and
							// every other path gets one leading space.
							if( lineOut.isEmpty() || pathString.equals(":") ) lineOut += pathString; else lineOut += " " + pathString;
						}
					}

					if( endsWithColon ) lineOut += ":";

					if( endsWithBackslash ) lineOut += " \\";

					if( beginsWithSpace ) lineOut = " " + lineOut;
				}

				out.println(lineOut);
			}

			out.flush();

			return outBuffer.getBuffer().toString();
		} catch( Exception x ) {
			// Exceptions are logged and the method returns null instead of partial output.
			ProjectCorePlugin.log(x);
		} finally {
			if( out != null ) out.close();
		}

		return null;
	}
}
