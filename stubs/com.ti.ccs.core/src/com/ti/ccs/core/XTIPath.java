/* Stand-in for CCS core's XTIPath (com.ti.ccs.core): a Serializable IPath that delegates to an Eclipse Path and keeps ${MACRO} segments. */
package com.ti.ccs.core;

import java.io.File;
import java.io.Serializable;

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

	/* A '${macro:arg}' segment must not be read as a Windows device. */
	public static XTIPath fromOSString(String s) {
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
	public XTIPath append(String path) { return wrap(p().append(path)); }
	public XTIPath append(IPath path) { return wrap(p().append(unwrap(path))); }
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
	public String lastSegment() { return p().lastSegment(); }
	public XTIPath makeAbsolute() { return wrap(p().makeAbsolute()); }
	public XTIPath makeRelative() { return wrap(p().makeRelative()); }
	public XTIPath makeRelativeTo(IPath base) { return wrap(p().makeRelativeTo(unwrap(base))); }
	public XTIPath makeUNC(boolean toUNC) { return wrap(p().makeUNC(toUNC)); }
	public int matchingFirstSegments(IPath anotherPath) { return p().matchingFirstSegments(unwrap(anotherPath)); }
	public XTIPath removeFileExtension() { return wrap(p().removeFileExtension()); }
	public XTIPath removeFirstSegments(int count) { return wrap(p().removeFirstSegments(count)); }
	public XTIPath removeLastSegments(int count) { return wrap(p().removeLastSegments(count)); }
	public XTIPath removeTrailingSeparator() { return wrap(p().removeTrailingSeparator()); }
	public String segment(int index) { return p().segment(index); }
	public int segmentCount() { return p().segmentCount(); }
	public String[] segments() { return p().segments(); }
	public XTIPath setDevice(String device) { return wrap(p().setDevice(device)); }
	public File toFile() { return p().toFile(); }
	public String toOSString() { return p().toOSString(); }
	public String toPortableString() { return p().toPortableString(); }
	public String toString() { return p().toString(); }
	public XTIPath uptoSegment(int count) { return wrap(p().uptoSegment(count)); }
}
