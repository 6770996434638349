/* Stand-in for Eclipse CDT's GNU make error parser (org.eclipse.cdt.core.GmakeErrorParser): a failed make recipe,
 * 'make: *** [<target>] Error <n>', is a build error of the project. */
package org.eclipse.cdt.internal.errorparsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.cdt.core.IMarkerGenerator;

public class MakeErrorParser implements IErrorParser {
	private static final Pattern FAILURE = Pattern.compile("^g?make(?:\\[\\d+\\])?: \\*\\*\\* (.*)$"); //$NON-NLS-1$

	@Override
	public boolean processLine(String line, ErrorParserManager epm) {
		Matcher m = FAILURE.matcher(line);
		if (!m.matches())
			return false;
		epm.generateMarker(null, -1, m.group(1), IMarkerGenerator.SEVERITY_ERROR_BUILD, null);
		return true;
	}
}
