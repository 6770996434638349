/* Stand-in for CCS core's CCStudioCoreUtils (com.ti.ccs.core): only the members com.ti.ccs.project calls. */
package com.ti.ccs.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CCStudioCoreUtils {

	/* Deletes a file, or a directory with all its content (a link is deleted, not followed). */
	public static void delete(File file) throws IOException {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		Files.deleteIfExists(file.toPath());
	}
}
