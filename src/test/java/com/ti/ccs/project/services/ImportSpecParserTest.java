/*
 * Parses an .importspec written into a temporary folder. The descriptor's projectLocations keeps
 * the projects in file order, with absolute locations and their actions, and filesToCopy holds the
 * file entries. findProjectImportSpecFile is tried on the spec's folder and on an empty one.
 */
package com.ti.ccs.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ti.ccs.project.templates.IProjectTemplate.FileData;
import com.ti.ccs.project.templates.IProjectTemplate.FileData.Action;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportSpecParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesProjectsInOrderAsAbsoluteLocationsWithActionsAndFilesToCopy() throws Exception {
		File specDir = tmp.newFolder("main");
		File spec = new File(specDir, "main.importspec");
		Files.writeString(spec.toPath(), "<importSpec>\n"
				+ "  <project location=\"lib2\" action=\"copy\"/>\n"
				+ "  <project location=\"/abs/lib1\"/>\n"
				+ "  <project location=\"../other/lib3\" action=\"link\"/>\n"
				+ "  <file path=\"common/board.c\" targetDirectory=\"src\"/>\n"
				+ "</importSpec>\n");

		ImportSpecParser.ImportSpecDescriptor isd = new ImportSpecParser(spec).parse();

		IPath dir = Path.fromOSString(specDir.getAbsolutePath());
		// Relative locations resolve against the spec's folder, ../other/lib3 goes one level up,
		// and the absolute path is kept; comparing lists also checks the order.
		assertEquals(Arrays.asList(dir.append("lib2"), Path.fromOSString("/abs/lib1"), dir.removeLastSegments(1).append("other/lib3")),
				new LinkedList<>(isd.projectLocations.keySet()));
		// Projects without an action attribute come out as LINK.
		assertEquals(Arrays.asList(Action.COPY, Action.LINK, Action.LINK), new LinkedList<>(isd.projectLocations.values()));

		assertEquals(1, isd.filesToCopy.size());
		FileData fd = isd.filesToCopy.iterator().next();
		assertEquals(Action.COPY, fd.action);
		// The file entry is rooted at the spec's folder and keeps its raw location relative to it.
		assertEquals(dir, fd.bundleRoot);
		assertEquals(Path.fromOSString("src"), fd.targetDirectory);
		assertEquals("common/board.c", fd.getRawLocation().getPath());

		assertEquals(spec, ImportSpecParser.findProjectImportSpecFile(dir));
		// An empty folder gives null.
		assertNull(ImportSpecParser.findProjectImportSpecFile(Path.fromOSString(tmp.newFolder("none").getAbsolutePath())));
	}
}
