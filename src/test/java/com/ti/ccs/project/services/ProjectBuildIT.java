/*
 * Creates projects with create, which fixes the device, tool chain and compiler version, and
 * builds them with build; both go through concat to append extra arguments and return the exit
 * code, so tests can expect 0 or 1. The @Before method sets up an MSP430 compiler with
 * install.msp430(). Runs inside a test share the workspace under install.in, so each step relies
 * on the files and outputs left by earlier ones. Archives and linked outputs hold text listing
 * their inputs, which read loads for exact comparison.
 */
package com.ti.ccs.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Builds projects made with the projectCreate application through the projectBuild application of the built install, as
 * CCS users build them, and checks the console output, the exit codes and the files in the build folders.
 */
public class ProjectBuildIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallRun install;

	@Before
	public void discoverCompiler() throws Exception {
		install = new InstallRun(tmp);
		install.msp430();
	}

	@Test
	public void buildsReferencedLibraryFirstIncrementallyAndCleans() throws Exception {
		// The library is created first so that app can reference it by name.
		assertEquals(install.output, 0, create("lib", "staticLibrary"));
		// ${REF_PROJECT_1_LOC} stands for the first referenced project's folder, so the linker
		// receives the absolute path of lib's Debug/lib.lib, as the expected app.out shows.
		assertEquals(install.output, 0, create("app", "executable", "-ccs.references", "lib", "-ccs.setLinkerOptions", "-l\"${REF_PROJECT_1_LOC}/Debug/lib.lib\""));
		install.write("ws/lib/f.c", "int f(void) { return 1; }\n");
		install.write("ws/lib/g.c", "int g(void) { return 2; }\n");
		install.write("ws/app/main.c", "int main(void) { return 0; }\n");
		install.write("ws/app/util.c", "int u(void) { return 0; }\n");
		assertEquals(install.output, 0, build("app", "full"));
		// Comparing positions shows that the referenced library is archived before the
		// application's first source is compiled.
		assertTrue(install.output, install.output.indexOf("ar430 r \"lib.lib\" \"./f.obj\" \"./g.obj\"") < install.output.indexOf("Building file: \"../main.c\""));
		assertEquals("ar430 archive:\nf.obj\ng.obj\n", read("ws/lib/Debug/lib.lib"));
		// Objects are listed in source order, followed by the library's absolute path.
		assertEquals("cl430 21.6.1.LTS linked:\n./main.obj\n./util.obj\n" + install.in.resolve("ws/lib/Debug/lib.lib") + "\n", read("ws/app/Debug/app.out"));

		Path util = install.in.resolve("ws/app/util.c");
		// Five seconds in the future makes util.c newer than its object, so only it recompiles and
		// the target relinks.
		Files.setLastModifiedTime(util, FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertEquals(install.output, 0, build("app", "incremental"));
		assertTrue(install.output, install.output.contains("Building file: \"../util.c\"") && install.output.contains("Building target: \"app.out\""));
		assertFalse(install.output, install.output.contains("../main.c") || install.output.contains("../f.c"));

		// a changed library source: the library is archived again, then the application relinked
		Files.setLastModifiedTime(util, FileTime.fromMillis(0));
		// util.c has just been set back to 1970, so only the library source is newer than its
		// output.
		Files.setLastModifiedTime(install.in.resolve("ws/lib/g.c"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertEquals(install.output, 0, build("app", "incremental"));
		int archive = install.output.indexOf("ar430 r \"lib.lib\"");
		// archive must be found (greater than 0) and come before the relink, and util.c must not
		// recompile.
		assertTrue(install.output, 0 < archive && archive < install.output.indexOf("Building target: \"app.out\"") && !install.output.contains("../util.c"));
		// a changed option: the next incremental build, in another run, rebuilds with it
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "app", "-ccs.setCompilerOptions", "--opt_level=3"));
		// The option set by projectModify in a separate run must trigger a rebuild with no source
		// changed.
		assertEquals(install.output, 0, build("app", "incremental"));
		assertTrue(install.output, install.output.contains(" --opt_level=3 --preproc_with_compile --preproc_dependency=\"main.d_raw\" \"../main.c\""));

		// -ccs.workspace selects every project, so the clean removes the outputs of both lib and
		// app.
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.workspace", "-ccs.buildType", "clean"));
		assertFalse(Files.exists(install.in.resolve("ws/lib/Debug/lib.lib")) || Files.exists(install.in.resolve("ws/lib/Debug/f.obj")));
		assertFalse(Files.exists(install.in.resolve("ws/app/Debug/app.out")) || Files.exists(install.in.resolve("ws/app/Debug/main.obj")));
	}

	@Test
	public void buildStepsSeeMacrosAndEnvironmentAndFilesAndActionsRun() throws Exception {
		install.write("spec/main.c", "int main(void) { return 0; }\n");
		install.write("spec/util.c", "int u(void) { return 0; }\n");
		// $$CG_TOOL_ROOT escapes to $CG_TOOL_ROOT for the shell, which must also print the
		// compiler root. The post step writes decorations.xml, whose quotes, && and angle brackets
		// are XML entities inside the attribute.
		install.write("spec/steps.projectspec", "<projectSpec><project name='steps' device='MSP430G2553' outputType='executable' cgtVersion='21.6.1.LTS'"
				+ " preBuildStep='echo pre: ${CG_TOOL_ROOT} ${PROJECT_ROOT} $$CG_TOOL_ROOT'"
				+ " postBuildStep=\"echo post: ${BuildArtifactFileName} &amp;&amp; echo '&lt;decorations&gt;&lt;decoration resource=&quot;${BuildArtifactFileName}&quot;"
				+ " label=&quot;built&quot;/&gt;&lt;/decorations&gt;' &gt; decorations.xml\">"
				+ "<file path='main.c' action='copy'/><file path='util.c' action='copy'/>"
				+ "<executableAction id='size' name='Size' trigger='build-end' commands='ls ${BuildArtifactFileName}'/>"
				+ "<executableAction id='hello' name='Hello' commands='echo hello ${ProjName}'/></project></projectSpec>");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectImport", "-ccs.location", install.in.resolve("spec/steps.projectspec").toString()));
		assertEquals(install.output, 0, build("steps", "full"));
		String tools = install.in.resolve("tools/ti-cgt-msp430_21.6.1.LTS").toString();
		assertTrue(install.output, install.output.contains("\npre: " + tools + " " + install.in.resolve("ws/steps") + " " + tools + "\n"));
		// The post-build step must run after the target has finished building.
		assertTrue(install.output, install.output.indexOf("\npost: steps.out\n") > install.output.indexOf("Finished building target: \"steps.out\""));
		// The build-end action is printed as "> " plus its command, followed by the command's
		// output.
		assertTrue(install.output, install.output.contains("**** Running action size of project steps ****\n\n> ls steps.out\nsteps.out\n"));
		// The decorations.xml written by the post step is reported against the artifact's
		// workspace path.
		assertTrue(install.output, install.output.contains("Decoration: /steps/Debug/steps.out: built\n"));

		// A clean limited to one file deletes only that file's object.
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.files", "steps/util.c", "-ccs.buildType", "clean"));
		assertTrue(install.output, install.output.contains("Deleting util.obj"));
		assertFalse(Files.exists(install.in.resolve("ws/steps/Debug/util.obj")));
		assertTrue(Files.exists(install.in.resolve("ws/steps/Debug/main.obj")));
		// Building just util.c compiles it alone, leaving main.c untouched.
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.files", "steps/util.c"));
		assertTrue(install.output, install.output.contains("Building file: \"../util.c\"") && !install.output.contains("../main.c"));
		assertTrue(Files.exists(install.in.resolve("ws/steps/Debug/util.obj")));

		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "steps", "-ccs.executableAction", "hello"));
		assertTrue(install.output, install.output.contains("> echo hello steps\nhello steps\n"));
		// An action name the project does not define exits with 1.
		assertEquals(install.output, 1, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "steps", "-ccs.executableAction", "nope"));
		assertTrue(install.output, install.output.contains("!ERROR: Executable action 'nope' is not defined for project 'steps'."));
	}

	@Test
	public void unmanagedAndProgramLevelBuilds() throws Exception {
		// a project with its own makefile builds in its build location with its command and (quoted) flags
		install.write("own/makefile", "all:\n\t@echo \"own makefile in $(notdir $(CURDIR)) with: $(FLAGS)\"\n\t@echo built > out.txt\nclean:\n\t@rm -f out.txt\n");
		// With autoGenerateMakefiles false the build runs make in buildLocation; the comma splits
		// buildCommandFlags into two flags, and the quotes keep "a b" as one value of FLAGS.
		install.write("own.projectspec", "<projectSpec><project name='own' device='MSP430G2553' outputType='executable' cgtVersion='21.6.1.LTS'"
				+ " autoGenerateMakefiles='false' buildLocation='" + install.in.resolve("own") + "' buildCommand='make'"
				+ " buildCommandFlags='-f makefile,FLAGS=\"a b\"'/></projectSpec>");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectImport", "-ccs.location", install.in.resolve("own.projectspec").toString()));
		assertEquals(install.output, 0, build("own", "full"));
		assertTrue(install.output, install.output.contains("\nown makefile in own with: a b\n"));
		assertEquals("built\n", read("own/out.txt"));

		// program-level compilation: one object of the C sources, named after the first C source of the makefile, and the assembly one
		assertEquals(install.output, 0, create("pm", "executable", "-ccs.setCompilerOptions", "--program_level_compile"));
		install.write("ws/pm/a/start.asm", " .text\n");
		install.write("ws/pm/b.c", "int b(void) { return 1; }\n");
		install.write("ws/pm/main.c", "int main(void) { return 0; }\n");
		assertEquals(install.output, 0, build("pm", "full"));
		assertTrue(install.output, install.output.contains("Building target: \"b.obj\""));
		// b.c comes before main.c, so the combined object is b.obj; start.asm under a/ still gives
		// its own start.obj.
		assertEquals("cl430 21.6.1.LTS linked:\nb.obj\nstart.obj\n", read("ws/pm/Debug/pm.out"));
	}

	@Test
	public void failedBuildsFailTheApplication() throws Exception {
		assertEquals(install.output, 0, create("app", "executable"));
		install.write("ws/app/main.c", "int main(void) { return 0; }\n#error not ready\n");
		assertEquals(install.output, 1, build("app", "full"));
		assertTrue(install.output, install.output.contains("\"../main.c\", line 2: error: #error directive: not ready\n"));
		// The problem is also reported against the workspace path of the file and its line number.
		assertTrue(install.output, install.output.contains("!ERROR: /app/main.c:2: #error directive: not ready\n"));
		assertFalse(Files.exists(install.in.resolve("ws/app/Debug/main.obj")));

		// the validator stops a project whose compiler version is not discovered, or whose device is unknown, before make runs
		install.write("ws/app/main.c", "int main(void) { return 0; }\n");
		String cproject = read("ws/app/.cproject");
		// Replacing the version value in the saved .cproject text gives a version that was never
		// discovered.
		install.write("ws/app/.cproject", cproject.replace("value=\"21.6.1.LTS\"", "value=\"9.9.9.LTS\""));
		assertEquals(install.output, 1, build("app", "full"));
		assertTrue(install.output, install.output.contains("!ERROR: /app:0: No installed MSP430 compiler supports the compiler version 9.9.9.LTS of this project."));
		// Starts again from the saved text, so the version is back to 21.6.1.LTS and only the
		// device changes.
		install.write("ws/app/.cproject", cproject.replace("DEVICE_CONFIGURATION_ID=MSP430.MSP430G2553", "DEVICE_CONFIGURATION_ID=MSP430.NONE"));
		assertEquals(install.output, 1, build("app", "full"));
		assertTrue(install.output, install.output.contains("!ERROR: /app:0: Device 'MSP430.NONE' is not recognized."));
		// Only the last run's output is checked: no gmake text there shows that the validator
		// stopped the build before make.
		assertFalse(install.output, install.output.contains("gmake"));
	}

	private int create(String name, String outputType, String... args) throws Exception {
		return install.run("com.ti.ccs.apps.projectCreate", concat(new String[] { "-ccs.name", name, "-ccs.device", "MSP430G2553",
				"-ccs.outputType", outputType, "-ccs.toolChain", "TI", "-ccs.cgtVersion", "21.6.1.LTS" }, args));
	}

	private int build(String projects, String buildType, String... args) throws Exception {
		return install.run("com.ti.ccs.apps.projectBuild", concat(new String[] { "-ccs.projects", projects, "-ccs.buildType", buildType }, args));
	}

	/**
	 * Copies first, then appends second after it; an empty second gives a plain copy of first.
	 */
	private static String[] concat(String[] first, String[] second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	private String read(String file) throws IOException {
		return Files.readString(install.in.resolve(file));
	}
}
