package com.ti.ccs.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Modifies a project with the projectModify application of the built install (target/install): its device, compiler
 * version, options and references, then builds it with projectBuild; a device that does not exist is an error. The
 * options come as a user writes them: a boolean flag before a quoted path, enumerated options as literal flags.
 * A template applies to the project's own output type. An exception or a refused argument value is an error of every application.
 */
public class ProjectModifyIT {

	/**
	 * The %s is the compiler's major.minor version, e.g. String.format(COMPILER, "20.2") gives
	 * "com.ti.ccstudio.buildDefinitions.MSP430_20.2.compilerID."; option ids such as KEEP_ASM are
	 * appended to it.
	 */
	private static final String COMPILER = "com.ti.ccstudio.buildDefinitions.MSP430_%s.compilerID.";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so no install or workspace
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void modifyDeviceCompilerVersionOptionsAndReferencesThenBuild() throws Exception {
		InstallRun install = new InstallRun(tmp);
		Path in = install.in;
		install.write("targetdb/devices/MSP430G2231.xml", "<device id='MSP430G2231' name='MSP430G2231' partnum='MSP430G2231'><cpu id='C' isa='MSP430'/></device>");
		install.write("targetdb/devices/MSP430FR5994.xml", "<device id='MSP430FR5994' name='MSP430FR5994' partnum='MSP430FR5994'><cpu id='C' isa='MSP430X'/></device>");
		install.write("targetdb/timestamp", "");
		// Both compiler paths are kept so the build output can show, by where each path first
		// appears, which compiler built which project.
		Path cl20 = install.compiler("tools/ti-cgt-msp430_20.2.7.LTS");
		Path cl21 = install.compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		assertEquals(install.output, 0, install.run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString()));

		// -k takes no value: the quoted path after it is an option of its own; -O2 is a literal of the optimization level
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectCreate", "-ccs.name", "lib", "-ccs.device", "MSP430G2231",
				"-ccs.cgtVersion", "20.2.7.LTS", "-ccs.template", "com.ti.ccs.project.emptyProjectWithMainTemplate",
				"-ccs.setCompilerOptions", "-k", "\"--include_path=/my dir\"", "-O2"));
		String cproject = Files.readString(in.resolve("ws/lib/.cproject"));
		// The quoted path is stored with its quotes as &quot; entities, and -O2 is stored as the
		// enumerated value OPT_LEVEL.2.
		assertTrue(cproject, cproject.contains("superClass=\"" + String.format(COMPILER, "20.2") + "KEEP_ASM\" value=\"true\"")
				&& cproject.contains("<listOptionValue value=\"&quot;/my dir&quot;\"/>")
				&& cproject.contains("value=\"" + String.format(COMPILER, "20.2") + "OPT_LEVEL.2\""));

		// 'app' is created with only -k under 20.2, so the KEEP_ASM check after the modify shows
		// that the option moved to the 21.6 option id.
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectCreate", "-ccs.name", "app", "-ccs.device", "MSP430G2231",
				"-ccs.cgtVersion", "20.2.7.LTS", "-ccs.template", "com.ti.ccs.project.emptyProjectWithMainTemplate", "-ccs.setCompilerOptions", "-k"));
		// the options set for the first compiler version are carried over to the options of the second one
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "app", "-ccs.device", "MSP430FR5994",
				"-ccs.cgtVersion", "21.6.1.LTS", "-ccs.setCompilerOptions", "--opt_level=3", "-ccs.references", "lib"));
		cproject = Files.readString(in.resolve("ws/app/.cproject"));
		// The device configuration id takes the cpu isa of the device file as its prefix:
		// isa='MSP430X' gives MSP430X.MSP430FR5994.
		assertTrue(cproject, cproject.contains("DEVICE_CONFIGURATION_ID=MSP430X.MSP430FR5994")
				&& cproject.contains("OPT_CODEGEN_VERSION\" value=\"21.6.1.LTS\"") && cproject.contains("MSP430_21.6.exe.compilerDebug")
				&& cproject.contains("value=\"" + String.format(COMPILER, "21.6") + "OPT_LEVEL.3\"") && cproject.contains("project=\"lib\"/>")
				&& cproject.contains("superClass=\"" + String.format(COMPILER, "21.6") + "KEEP_ASM\" value=\"true\""));
		// Nothing of the old device or the old compiler version may remain in the modified
		// project.
		assertFalse(cproject, cproject.contains("MSP430G2231") || cproject.contains("MSP430_20.2"));
		// the referenced project is built first, with its compiler and options; then the project, with its new ones
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "app", "-ccs.buildType", "full"));
		String output = install.output;
		int lib = output.indexOf("Building target: \"lib.out\""), app = output.indexOf("Building target: \"app.out\"");
		// lib must appear after the start of the output and before app; cl20 must appear before
		// lib's target line and cl21 after it.
		assertTrue(output, 0 < lib && lib < app && output.indexOf(cl20 + " ") < lib && output.indexOf(cl21 + " ") > lib);
		// The stored &quot;/my dir&quot; reaches the command line as --include_path="/my dir".
		assertTrue(output, output.contains(" --include_path=\"/my dir\" ") && output.contains(" --opt_level=2 --keep_asm ")
				&& output.contains(" --opt_level=3 --keep_asm "));

		assertEquals(install.output, 1, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "app", "-ccs.device", "MSP430NOSUCH"));
		assertTrue(install.output, install.output.contains("!ERROR: Device 'MSP430NOSUCH' is not recognized."));
		// The refused modify must leave .cproject exactly as the successful modify wrote it.
		assertEquals(cproject, Files.readString(in.resolve("ws/app/.cproject")));
	}

	@Test
	public void modifyWithTemplateThenBuild() throws Exception {
		InstallRun install = app();
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "app",
				"-ccs.template", "com.ti.ccs.project.emptyProjectWithMainTemplate"));
		// A template given to projectModify adds its files to an existing project.
		assertTrue(Files.readString(install.in.resolve("ws/app/main.c")).contains("int main(void)"));
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "app"));
		assertTrue(install.output, install.output.contains("Finished building: \"../main.c\"") && Files.isRegularFile(install.in.resolve("ws/app/Debug/main.obj")));
	}

	@Test
	public void exceptionsAndRefusedValuesExitOne() throws Exception {
		InstallRun install = app();
		install.write("vars.txt", "[string] A = b\n");
		// The read-only .cproject makes the variable import fail when it writes.
		install.in.resolve("ws/app/.cproject").toFile().setReadOnly();
		// each run: the message it reports, the application, its arguments
		String[][] runs = { { "Unknown output-type: library", "projectCreate", "-ccs.name", "lib", "-ccs.device", "MSP430G2553", "-ccs.outputType", "library" },
				{ "No enum constant com.ti.ccs.core.CCStudioCoreTypes.ToolChain.XYZ", "projectModify", "-ccs.projects", "app", "-ccs.toolChain", "XYZ" },
				{ "No enum constant com.ti.ccs.project.services.ProjectBuilder.BuildType.REBUILD", "projectBuild", "-ccs.projects", "app", "-ccs.buildType", "rebuild" },
				{ "Could not write to read-only file: '/app/.cproject'.", "projectModify", "-ccs.projects", "app", "-ccs.importVariables", install.in.resolve("vars.txt").toString() } };
		for (String[] run : runs) {
			// Each row holds the message, then the application, then its arguments, which start at
			// index 2.
			assertEquals(install.output, 1, install.run("com.ti.ccs.apps." + run[1], Arrays.copyOfRange(run, 2, run.length)));
			// The message must end its line, so a longer message with the same prefix fails the
			// check.
			assertTrue(install.output, install.output.contains("!ERROR: " + run[0] + "\n"));
		}
		// The refused projectCreate must not leave a project folder behind.
		assertTrue(Files.notExists(install.in.resolve("ws/lib")));
	}

	/* the MSP430G2553 and its compiler found by initialize, and an executable project 'app' made with no template */
	private InstallRun app() throws Exception {
		InstallRun install = new InstallRun(tmp);
		install.msp430();
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectCreate", "-ccs.name", "app", "-ccs.device", "MSP430G2553"));
		return install;
	}
}
