/* Stand-in for Eclipse CDT's CDataUtil (org.eclipse.cdt.core.settings.model.util): only the members com.ti.ccs.project calls. */
package org.eclipse.cdt.core.settings.model.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.runtime.IPath;

public class CDataUtil {
	public static String arrayToString(Object[] array, String separator) {
		if (array == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/* A path is excluded when no source entry holds it, or when an exclusion pattern of the entry that holds it
	 * matches the path or one of its folders. */
	public static boolean isExcluded(IPath path, ICSourceEntry[] entries) {
		ICSourceEntry entry = findEntry(path, entries);
		return entry == null || findPattern(path, entry) != null;
	}

	private static ICSourceEntry findEntry(IPath path, ICSourceEntry[] entries) {
		ICSourceEntry found = null;
		for (ICSourceEntry entry : entries) {
			if (entry.getFullPath().isPrefixOf(path)
					&& (found == null || entry.getFullPath().segmentCount() > found.getFullPath().segmentCount()))
				found = entry;
		}
		return found;
	}

	private static IPath findPattern(IPath path, ICSourceEntry entry) {
		String[] relative = path.removeFirstSegments(entry.getFullPath().segmentCount()).segments();
		for (IPath pattern : entry.getExclusionPatterns()) {
			for (int n = 1; n <= relative.length; n++) {
				if (matches(pattern.segments(), 0, Arrays.copyOf(relative, n), 0))
					return pattern;
			}
		}
		return null;
	}

	/* Matches path segments against pattern segments with '*', '?' within a segment and '**' across segments. */
	private static boolean matches(String[] pattern, int p, String[] segments, int s) {
		if (p == pattern.length)
			return s == segments.length;
		if ("**".equals(pattern[p])) { //$NON-NLS-1$
			for (int i = s; i <= segments.length; i++) {
				if (matches(pattern, p + 1, segments, i))
					return true;
			}
			return false;
		}
		return s < segments.length && segments[s].matches(toRegex(pattern[p])) && matches(pattern, p + 1, segments, s + 1);
	}

	private static String toRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*')
				sb.append(".*"); //$NON-NLS-1$
			else if (c == '?')
				sb.append('.');
			else if (Character.isLetterOrDigit(c))
				sb.append(c);
			else
				sb.append('\\').append(c);
		}
		return sb.toString();
	}

	/* Returns new entries with the path excluded or included, or the given entries when nothing changes or the change is not possible. */
	public static ICSourceEntry[] setExcludedIfPossible(IPath path, boolean isFolder, boolean excluded,
			ICSourceEntry[] entries) {
		if (isExcluded(path, entries) == excluded)
			return entries;
		ICSourceEntry entry = findEntry(path, entries);
		if (entry == null)
			return entries;
		IPath relative = path.removeFirstSegments(entry.getFullPath().segmentCount());
		List<IPath> patterns = new ArrayList<IPath>(Arrays.asList(entry.getExclusionPatterns()));
		if (excluded) {
			patterns.add(relative);
		} else if (!patterns.remove(relative)) {
			return entries;
		}
		ICSourceEntry[] result = entries.clone();
		result[Arrays.asList(entries).indexOf(entry)] = new CSourceEntry(entry.getFullPath(),
				patterns.toArray(new IPath[patterns.size()]), entry.getFlags());
		if (!excluded && isExcluded(path, result))
			return entries;
		return result;
	}
}
