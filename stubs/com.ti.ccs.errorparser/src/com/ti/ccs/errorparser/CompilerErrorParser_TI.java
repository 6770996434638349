/* Stand-in for CCS's TI compiler error parser (com.ti.ccs.errorparser.CompilerErrorParser_TI): turns the diagnostics of the TI
 * compilers, '"<file>", line <n>: error #<id>: <text>' (also warning, remark, note, advice; the location and id are optional)
 * and the driver's '>> ERROR: <text>', into problems of the file they name. */
package com.ti.ccs.errorparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.cdt.core.IMarkerGenerator;

public class CompilerErrorParser_TI implements IErrorParser {
	private static final Pattern DIAGNOSTIC = Pattern.compile(
			"^(?:\"([^\"]+)\", line (\\d+): |>> )?(fatal error|error|warning|remark|note|advice|ERROR|WARNING)(?: #[\\w-]+)?: (.*)$"); //$NON-NLS-1$

	@Override
	public boolean processLine(String line, ErrorParserManager epm) {
		Matcher m = DIAGNOSTIC.matcher(line.trim());
		if (!m.matches())
			return false;
		String kind = m.group(3).toLowerCase();
		int severity = kind.endsWith("error") ? IMarkerGenerator.SEVERITY_ERROR_RESOURCE //$NON-NLS-1$
				: kind.equals("warning") ? IMarkerGenerator.SEVERITY_WARNING : IMarkerGenerator.SEVERITY_INFO; //$NON-NLS-1$
		epm.generateMarker(m.group(1) != null ? epm.findFileName(m.group(1)) : null, m.group(2) != null ? Integer.parseInt(m.group(2)) : -1,
				m.group(4), severity, null);
		return true;
	}
}
