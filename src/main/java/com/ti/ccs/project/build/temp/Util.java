/*
 * Writes a StringBuffer's text into a workspace file as UTF-8 bytes, setting the file's charset to
 * UTF-8 first; any exception is logged through the plugin and is not passed to the caller.
 */
package com.ti.ccs.project.build.temp;

import com.ti.ccs.project.ProjectCorePlugin;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

class Util {
	public static void save(final StringBuffer buf, final IFile file) throws CoreException {
		try {
			final String encoding = "UTF-8";
			
			file.setCharset(encoding, null);
			
			byte[] bytes = buf.toString().getBytes(encoding);
			
			ByteArrayInputStream source = new ByteArrayInputStream(bytes);
			file.setContents(source, true, true, null); // true = keep saved local history
		} catch (Exception x) {
			ProjectCorePlugin.log(x);
		}
	}

}
