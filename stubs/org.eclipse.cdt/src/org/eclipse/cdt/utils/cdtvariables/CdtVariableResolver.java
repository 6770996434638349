/* Stand-in for Eclipse CDT's CdtVariableResolver (org.eclipse.cdt.utils.cdtvariables): expands ${name} references through a substitutor. */
package org.eclipse.cdt.utils.cdtvariables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public class CdtVariableResolver {
	private static final String VAR_PREFIX = "${"; //$NON-NLS-1$
	private static final char VAR_SUFFIX = '}';

	public static String resolveToString(String string, IVariableSubstitutor substitutor) throws CdtVariableException {
		// A null string gives null in this stub, whereas CDT's resolver returns an empty string.
		if (string == null)
			return null;
		StringBuilder result = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = string.indexOf(VAR_PREFIX, pos)) != -1) {
			int end = findClosingBrace(string, start + VAR_PREFIX.length());
			if (end == -1)
				break;
			result.append(string, pos, start);
			// a nested reference in the name (e.g. ${workspace_loc:/${ProjName}}) is resolved first
			String name = resolveToString(string.substring(start + VAR_PREFIX.length(), end), substitutor);
			result.append(substitutor.resolveToString(name));
			pos = end + 1;
		}
		result.append(string.substring(pos));
		return result.toString();
	}

	private static int findClosingBrace(String string, int from) {
		int depth = 0;
		for (int i = from; i < string.length(); i++) {
			if (string.startsWith(VAR_PREFIX, i)) {
				depth++;
				i++;
			} else if (string.charAt(i) == VAR_SUFFIX) {
				if (depth == 0)
					return i;
				depth--;
			}
		}
		return -1;
	}

	/* A value that is exactly one list reference expands to the list's entries; others resolve to one string each. */
	public static String[] resolveStringListValues(String[] values, IVariableSubstitutor substitutor, boolean ignoreErrors)
			throws CdtVariableException {
		List<String> result = new ArrayList<String>();
		for (String value : values) {
			try {
				if (value.startsWith(VAR_PREFIX) && findClosingBrace(value, VAR_PREFIX.length()) == value.length() - 1) {
					String name = resolveToString(value.substring(VAR_PREFIX.length(), value.length() - 1), substitutor);
					result.addAll(Arrays.asList(substitutor.resolveToStringList(name)));
				} else {
					result.add(resolveToString(value, substitutor));
				}
			} catch (CdtVariableException e) {
				if (!ignoreErrors)
					throw e;
				result.add(value);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static boolean isStringListVariable(int macroType) {
		switch (macroType) {
		case ICdtVariable.VALUE_TEXT_LIST:
		case ICdtVariable.VALUE_PATH_FILE_LIST:
		case ICdtVariable.VALUE_PATH_DIR_LIST:
		case ICdtVariable.VALUE_PATH_ANY_LIST:
			return true;
		default:
			return false;
		}
	}
}
