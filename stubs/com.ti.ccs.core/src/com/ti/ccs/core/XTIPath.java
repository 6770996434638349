/* Stand-in for CCS core's XTIPath (com.ti.ccs.core): a Serializable IPath that delegates to an Eclipse Path and keeps ${MACRO} segments
   and the '..' that follow them. */
package com.ti.ccs.core;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class XTIPath implements IPath, Serializable {
	private static final long serialVersionUID = 1L;

	private final String portable;
	private transient IPath path;

	private XTIPath(IPath path) {
		this.path = path;
		this.portable = path.toPortableString();
	}

	/* A '..' after a ${macro} segment is kept (Path would drop both, and the macro's value is not known here): it is held as
	   KEPT_PARENT inside and given back as '..'. */
	private static final String KEPT_PARENT = "..\uE000"; //$NON-NLS-1$
	private static final Pattern PARENT_AFTER_MACRO = Pattern.compile("(?<=\\}|\uE000)([/\\\\])\\.\\.(?=[/\\\\]|$)"); //$NON-NLS-1$

	private static String out(String s) {
		return s.replace(KEPT_PARENT, ".."); //$NON-NLS-1$
	}

	/* A '${macro:arg}' segment must not be read as a Windows device. */
	public static XTIPath fromOSString(String s) {
		for (String t; !(t = PARENT_AFTER_MACRO.matcher(s).replaceFirst("$1" + KEPT_PARENT)).equals(s); s = t) //$NON-NLS-1$
			;
		IPath p = Path.fromOSString(s);
		if (p.getDevice() != null && p.getDevice().contains("${")) //$NON-NLS-1$
			p = IPath.forPosix(s.replace('\\', '/'));
		return new XTIPath(p);
	}

	private IPath p() {
		if (path == null)
			path = Path.fromPortableString(portable);
		return path;
	}

	private static IPath unwrap(IPath p) {
		return (p instanceof XTIPath) ? ((XTIPath) p).p() : p;
	}

	private static XTIPath wrap(IPath p) {
		return new XTIPath(p);
	}

	public XTIPath addFileExtension(String extension) { return wrap(p().addFileExtension(extension)); }
	public XTIPath addTrailingSeparator() { return wrap(p().addTrailingSeparator()); }
	public XTIPath append(String path) { return append(fromOSString(path)); }
	public XTIPath append(IPath path) {
		String last = p().lastSegment();
		if (last != null && (last.endsWith("}") || last.equals(KEPT_PARENT))) //$NON-NLS-1$
			return fromOSString(toString() + '/' + path.toString());
		return wrap(p().append(unwrap(path)));
	}
	public Object clone() { return wrap(p()); }
	public boolean equals(Object obj) { return (obj instanceof IPath) && p().equals(unwrap((IPath) obj)); }
	public int hashCode() { return p().hashCode(); }
	public String getDevice() { return p().getDevice(); }
	public String getFileExtension() { return p().getFileExtension(); }
	public boolean hasTrailingSeparator() { return p().hasTrailingSeparator(); }
	public boolean isAbsolute() { return p().isAbsolute(); }
	public boolean isEmpty() { return p().isEmpty(); }
	public boolean isPrefixOf(IPath anotherPath) { return p().isPrefixOf(unwrap(anotherPath)); }
	public boolean isRoot() { return p().isRoot(); }
	public boolean isUNC() { return p().isUNC(); }
	public boolean isValidPath(String path) { return p().isValidPath(path); }
	public boolean isValidSegment(String segment) { return p().isValidSegment(segment); }
	public String lastSegment() { return p().lastSegment() == null ? null : out(p().lastSegment()); }
	public XTIPath makeAbsolute() { return wrap(p().makeAbsolute()); }
	public XTIPath makeRelative() { return wrap(p().makeRelative()); }
	public XTIPath makeRelativeTo(IPath base) { return wrap(p().makeRelativeTo(unwrap(base))); }
	public XTIPath makeUNC(boolean toUNC) { return wrap(p().makeUNC(toUNC)); }
	public int matchingFirstSegments(IPath anotherPath) { return p().matchingFirstSegments(unwrap(anotherPath)); }
	public XTIPath removeFileExtension() { return wrap(p().removeFileExtension()); }
	public XTIPath removeFirstSegments(int count) { return wrap(p().removeFirstSegments(count)); }
	public XTIPath removeLastSegments(int count) { return wrap(p().removeLastSegments(count)); }
	public XTIPath removeTrailingSeparator() { return wrap(p().removeTrailingSeparator()); }
	public String segment(int index) { return p().segment(index) == null ? null : out(p().segment(index)); }
	public int segmentCount() { return p().segmentCount(); }
	public String[] segments() { return Arrays.stream(p().segments()).map(XTIPath::out).toArray(String[]::new); }
	public XTIPath setDevice(String device) { return wrap(p().setDevice(device)); }
	public File toFile() { return new File(toOSString()); }
	public String toOSString() { return out(p().toOSString()); }
	public String toPortableString() { return out(p().toPortableString()); }
	public String toString() { return out(p().toString()); }
	public XTIPath uptoSegment(int count) { return wrap(p().uptoSegment(count)); }
}
