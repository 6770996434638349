/*
 * Extends the CDT error parser manager so that each build output line is rewritten before it is
 * parsed. Remarks become notes, a leading clang tool prefix is stripped, and the text is
 * re-decoded with the build console encoding that is read from preferences in every constructor.
 */
package com.ti.ccs.project.build.temp;

import com.ti.ccs.project.ProjectCorePreferences;

import java.net.URI;
import java.nio.charset.Charset;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.resources.ACBuilder;
import org.eclipse.core.resources.IProject;

public class XErrorParserManager extends ErrorParserManager {
	
	private final Charset encoding;
	

	public XErrorParserManager(ACBuilder mbsbuilder) {
		super(mbsbuilder);
		encoding = ProjectCorePreferences.getBuildConsoleEncoding();
	}
	
	public XErrorParserManager(IProject project, IMarkerGenerator markerGenerator, String[] errorParsers) {
		super(project, markerGenerator, errorParsers);
		encoding = ProjectCorePreferences.getBuildConsoleEncoding();
	}

	public XErrorParserManager(IProject project, IMarkerGenerator markerGenerator) {
		super(project, markerGenerator);
		encoding = ProjectCorePreferences.getBuildConsoleEncoding();
	}

	
	public XErrorParserManager(IProject project, URI workingDirectoryURI, IMarkerGenerator markerGenerator, String[] errorParsers) {
		super(project, workingDirectoryURI, markerGenerator, errorParsers);
		encoding = ProjectCorePreferences.getBuildConsoleEncoding();
	}
	
	
	@Override
	public boolean processLine(String line) {
		line = line.replace("remark: ", "note: "); // a mechanism for remarks to be parsed as issues
		// Example: "tiarmclang: error: x" becomes "error: x"; the prefix is removed only at the
		// very start of the line.
		line = line.replaceFirst("^(?:tiarm|c29)clang: ", ""); // an extra prefix on TI clang
		
		// Takes the line's bytes in the platform default charset and decodes them as the
		// configured console encoding.
		return super.processLine(new String(line.getBytes(), encoding)); // re-encode
	}


}
