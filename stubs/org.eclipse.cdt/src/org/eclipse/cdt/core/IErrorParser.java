/* Stand-in for Eclipse CDT's IErrorParser (org.eclipse.cdt.core): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core;

public interface IErrorParser {
	boolean processLine(String line, ErrorParserManager eoParser);
}
