/*
 * The @Before method sets up a compiler and keeps its path in cl, from which the expected include
 * folder is derived. The first test imports a two-project spec, checks the generated project
 * files, then builds the Release configuration. The second test switches install.workspace to
 * "other" to create source projects outside the test workspace, then back to "ws" for the import.
 * Each run's exit code and install.output are checked, and repeated imports check the error
 * messages.
 */
package com.ti.ccs.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Imports projects with the projectImport application of the built install (target/install): the projects of a .projectspec,
 * built afterwards with projectBuild, and the project folders (made by projectCreate in another workspace) of an .importspec,
 * one copied with its variables.ini; and the mistakes the import reports.
 */
public class ProjectImportIT {

	private static final String IMPORT = "com.ti.ccs.apps.projectImport";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallRun install;
	/**
	 * cl is the compiler executable returned by msp430(); the sibling include of its parent is the
	 * compiler's include folder.
	 */
	private Path in, cl;

	@Before
	public void discoverCompiler() throws Exception {
		install = new InstallRun(tmp);
		in = install.in;
		cl = install.msp430();
	}

	@Test
	public void projectspecCreatesItsProjectsWithFilesVariablesAndOptions() throws Exception {
		// SHARED_DIR is a relative project-scoped path that must resolve to in/shared. Release
		// adds its own include path after the project's, and references makes app depend on mylib.
		install.write("spec/app.projectspec", "<projectSpec>\n"
				+ " <project name='app' device='MSP430G2553' outputType='executable' cgtVersion='21.6.1.LTS' configurations='Debug,Release'"
				+ "  references='mylib' compilerBuildOptions='--include_path=${SHARED_DIR}' postBuildStep='echo post-app'>\n"
				+ "  <pathVariable name='SHARED_DIR' path='../shared' scope='project'/>\n"
				+ "  <buildVariable name='BOARD' value='LAUNCHPAD' type='string' scope='project'/>\n"
				+ "  <file path='src/main.c' targetDirectory='src' action='copy'/>\n"
				+ "  <file path='../shared/util.c' action='link'/>\n"
				+ "  <configuration name='Release' compilerBuildOptions='--include_path=release_inc'/>\n"
				+ " </project>\n"
				+ " <project name='mylib' device='MSP430G2553' outputType='staticLibrary' cgtVersion='21.6.1.LTS'/>\n"
				+ "</projectSpec>\n");
		install.write("spec/src/main.c", "int main(void) { return 0; }\n");
		install.write("shared/util.c", "int util(void) { return 1; }\n");
		assertEquals(install.output, 0, install.run(IMPORT, "-ccs.location", in.resolve("spec/app.projectspec").toString()));
		assertTrue(install.output, install.output.contains("Created project 'app' at " + in.resolve("ws/app")));
		assertTrue(install.output, install.output.contains("Created project 'mylib' at " + in.resolve("ws/mylib")));

		assertEquals("int main(void) { return 0; }\n", read("ws/app/src/main.c"));
		String project = read("ws/app/.project");
		// The link action leaves util.c where it is and records its absolute location.
		assertTrue(project, project.contains("<name>util.c</name>") && project.contains("<location>" + in.resolve("shared/util.c") + "</location>"));
		assertTrue(project, project.contains("<name>SHARED_DIR</name>") && project.contains(in.resolve("shared").toString()));
		String cproject = read("ws/app/.cproject");
		assertTrue(cproject, cproject.contains("<variable name=\"BOARD\" type=\"1\" value=\"LAUNCHPAD\"/>"));
		assertTrue(cproject, cproject.contains("project=\"mylib\"") && cproject.contains("postbuildStep=\"echo post-app\""));
		assertTrue(read("ws/mylib/.cproject").contains("OUTPUT_TYPE=staticLibrary"));

		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "app", "-ccs.configuration", "Release"));
		// The order is checked: the project option with SHARED_DIR expanded, the Release option,
		// then the compiler's include folder. cl at the start of a line shows that the compiler is
		// run by its full path.
		assertTrue(install.output, install.output.contains(" --include_path=" + in.resolve("shared") + " --include_path=release_inc --include_path="
				+ cl.getParent().resolveSibling("include") + " --preproc_with_compile ")
				&& install.output.contains("\n" + cl + " "));
		assertTrue(install.output, install.output.contains("\npost-app\n"));

		// a project that exists is an error
		assertEquals(install.output, 1, install.run(IMPORT, "-ccs.location", in.resolve("spec/app.projectspec").toString()));
		assertTrue(install.output, install.output.contains("!ERROR: A project named 'app' already exists in the workspace."));
	}

	@Test
	public void importspecImportsProjectFoldersCopiedOrInPlace() throws Exception {
		// Created in another workspace, so the names are still free in ws when the spec is
		// imported.
		install.workspace = "other";
		for (String name : new String[] { "blinky", "fr" })
			assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectCreate", "-ccs.name", name, "-ccs.device", "MSP430G2553",
					"-ccs.location", in.resolve("projects/" + name).toString()));
		install.write("projects/blinky/main.c", "int main(void) { return 0; }\n");
		install.write("projects/blinky/led.c", "int led(void) { return 1; }\n");
		// DRIVERS has no type and becomes a path variable, while "string BOARD" becomes a string
		// variable, as the .cproject types 7 and 1 below show.
		install.write("projects/blinky/variables.ini", "DRIVERS=../drivers\nstring BOARD=LAUNCHPAD\n");
		// blinky is copied into ws; fr, with no action, is imported in place.
		install.write("projects/two.importspec", "<importSpec><project location='blinky' action='copy'/><project location='fr'/></importSpec>");
		install.workspace = "ws";

		assertEquals(install.output, 0, install.run(IMPORT, "-ccs.location", in.resolve("projects/two.importspec").toString()));
		assertTrue(install.output, install.output.contains("Created project 'blinky' at " + in.resolve("ws/blinky")));
		assertTrue(install.output, install.output.contains("Created project 'fr' at " + in.resolve("projects/fr")));
		assertEquals("int led(void) { return 1; }\n", read("ws/blinky/led.c"));
		// The original keeps its variables.ini while the copy has none.
		assertTrue(Files.exists(in.resolve("ws/blinky/main.c")) && Files.exists(in.resolve("projects/blinky/variables.ini")));
		assertFalse(Files.exists(in.resolve("ws/blinky/variables.ini")));
		// The copy keeps the file's content under variables.ini_initial.
		assertEquals("DRIVERS=../drivers\nstring BOARD=LAUNCHPAD\n", read("ws/blinky/variables.ini_initial"));
		// the copy's project-relative variables now name the original's folder
		String project = read("ws/blinky/.project");
		// ../drivers is rewritten relative to the original project, with the braces URL-encoded as
		// %7B and %7D, and a value holds the original folder's file URI.
		assertTrue(project, project.contains("<name>DRIVERS</name>\n\t\t\t<value>$%7BPARENT-1-ORIGINAL_PROJECT_ROOT%7D/drivers</value>")
				&& project.contains("<value>file:" + in.resolve("projects/blinky") + "</value>"));
		String cproject = read("ws/blinky/.cproject");
		assertTrue(cproject, cproject.contains("<variable name=\"DRIVERS\" type=\"7\" value=\"${ORIGINAL_PROJECT_ROOT}/../drivers\"/>")
				&& cproject.contains("<variable name=\"BOARD\" type=\"1\" value=\"LAUNCHPAD\"/>"));
		assertTrue(read("ws/blinky/.ccsproject").contains("<origin value=\"" + in.resolve("projects/blinky") + "\"/>"));
		// fr is imported in place, so no folder appears for it under ws.
		assertFalse(Files.exists(in.resolve("ws/fr")));

		// the mistakes are reported, with a non-zero exit code
		assertEquals(install.output, 1, install.run(IMPORT, "-ccs.location", in.resolve("projects/fr").toString()));
		// fr was just imported from this folder, so importing it again collides on the name.
		assertTrue(install.output, install.output.contains("!ERROR: A project named 'fr' already exists in the workspace."));
		assertEquals(install.output, 1, install.run(IMPORT, "-ccs.location", in.resolve("projects").toString(), "-ccs.copyIntoWorkspace"));
		// The projects folder holds project folders and a spec but is not a project itself, so it
		// is refused.
		assertTrue(install.output, install.output.contains("!ERROR: '" + in.resolve("projects") + "' is not a project folder."));
	}

	private String read(String file) throws IOException {
		return Files.readString(in.resolve(file));
	}
}
