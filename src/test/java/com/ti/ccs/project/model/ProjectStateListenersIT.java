/*
 * Each test chains several applications of the install on folders written in a temporary root, and
 * later steps check what earlier runs wrote, so the order of runs inside a test matters. The
 * @Before method writes one device and one connection into targetdb and calls install.msp430() to
 * set up a compiler. The run helper fails the test with the console text when an application exits
 * non-zero. read loads files relative to install.in.
 */
package com.ti.ccs.project.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The project-state listeners as the applications of the built install reach them: the legacy migration of a project folder
 * an older CCS wrote (on import, then left alone on the build's load), the target configuration kept in step with the
 * device and connection (on import of a .projectspec, then on a device change), the optimization advice after a build.
 */
public class ProjectStateListenersIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rebuilt before each test; output holds the console text of its most recent run.
	 */
	private InstallRun install;

	@Before
	public void makeInputAndDiscoverCompiler() throws Exception {
		install = new InstallRun(tmp);
		// The connection file name TIMSP430-USB.xml is what the projectspecs refer to, and its id
		// is what a generated ccxml must reference.
		install.write("targetdb/devices/MSP430F5529.xml", "<device id='MSP430F5529' name='MSP430F5529' partnum='MSP430F5529'><cpu id='C' isa='MSP430'/></device>");
		install.write("targetdb/connections/TIMSP430-USB.xml", "<connection id='TI MSP430 USB1' name='TI MSP430 USB1' isa='MSP430'/>");
		// Sets up the compiler the projects build with; the path it returns is not needed here.
		install.msp430();
	}

	@Test
	public void legacyProjectIsMigratedOnImportAndLeftAloneOnceCurrent() throws Exception {
		// The link to util.c goes through WORKSPACE_LOC, which the migration must rewrite to
		// CCS_WORKSPACE_DIR, and only the CDT natures are present, so the migrated file must gain
		// ccsNature.
		install.write("old/legacy/.project", """
				<?xml version="1.0" encoding="UTF-8"?>
				<projectDescription>
					<name>legacy</name>
					<buildSpec><buildCommand><name>org.eclipse.cdt.managedbuilder.core.genmakebuilder</name></buildCommand></buildSpec>
					<natures>
						<nature>org.eclipse.cdt.core.cnature</nature>
						<nature>org.eclipse.cdt.managedbuilder.core.managedBuildNature</nature>
					</natures>
					<linkedResources>
						<link><name>util.c</name><type>1</type><locationURI>WORKSPACE_LOC/shared/util.c</locationURI></link>
					</linkedResources>
				</projectDescription>
				""");
		// Has no deviceFamily or ccsVersion entry; the migrated file must gain both.
		install.write("old/legacy/.ccsproject", """
				<?xml version="1.0" encoding="UTF-8" ?>
				<?ccsproject version="1.0"?>
				<projectOptions>
					<deviceVariant value="MSP430G2553"/>
					<codegenToolVersion value="21.6.1.LTS"/>
					<rts value="libc.a"/>
				</projectOptions>
				""");
		// The TC. prefix is expanded by the replace below into the MSP430 21.6 executable
		// toolchain ids. The file has no CCS_MBS_VERSION tag, an include path through
		// ${WORKSPACE_LOC}, and no CG_TOOL_ROOT include or link-info option, and all of these must
		// be added or rewritten.
		install.write("old/legacy/.cproject", """
				<?xml version="1.0" encoding="UTF-8" standalone="no"?>
				<cproject>
				<cconfiguration active="true" buildSystemId="org.eclipse.cdt.managedbuilder.core.configurationDataProvider" id="c.1" name="Debug">
				<project id="legacy" name="legacy" projectType="com.ti.ccstudio.buildDefinitions.MSP430.ProjectType"/>
				<configuration artifactExtension="out" artifactName="${ProjName}" id="c.1" name="Debug" parent="com.ti.ccstudio.buildDefinitions.MSP430.Debug">
				<folderInfo id="c.1.1" name="/" path="/">
				<toolChain id="TC.DebugToolchain.1" superClass="TC.DebugToolchain" targetTool="TC.linkerDebug.1">
				<option id="o.1" superClass="com.ti.ccstudio.buildDefinitions.core.OPT_TAGS" valueType="stringList">
				<listOptionValue value="DEVICE_CONFIGURATION_ID=MSP430.MSP430G2553"/>
				<listOptionValue value="OUTPUT_TYPE=executable"/>
				</option>
				<option id="o.2" superClass="com.ti.ccstudio.buildDefinitions.core.OPT_CODEGEN_VERSION" value="21.6.1.LTS"/>
				<builder buildPath="${BuildDirectory}" id="b.1" superClass="com.ti.ccstudio.buildDefinitions.core.GNUMakeBuilder"/>
				<tool id="TC.compilerDebug.1" superClass="TC.compilerDebug">
				<option id="o.3" superClass="com.ti.ccstudio.buildDefinitions.MSP430_21.6.compilerID.INCLUDE_PATH" valueType="includePath">
				<listOptionValue value="${WORKSPACE_LOC}/shared"/>
				</option>
				</tool>
				<tool id="TC.linkerDebug.1" superClass="TC.linkerDebug"/>
				</toolChain>
				</folderInfo>
				</configuration>
				</cconfiguration>
				</cproject>
				""".replace("TC.", "com.ti.ccstudio.buildDefinitions.MSP430_21.6.exe."));
		install.write("old/legacy/main.c", "int main(void) { return 0; }\n");
		// The linked file lives under ws/shared, which is where WORKSPACE_LOC/shared must resolve
		// for the later build to find it.
		install.write("ws/shared/util.c", "int util(void) { return 1; }\n");
		// Importing the folder in place is the step that must migrate all three files.
		run("com.ti.ccs.apps.projectImport", "-ccs.location", install.in.resolve("old/legacy").toString());

		// Read once right after the import, so the equality checks after the build can show that
		// the files stayed unchanged.
		String project = read("old/legacy/.project"), ccsProject = read("old/legacy/.ccsproject"), cProject = read("old/legacy/.cproject");
		assertTrue(project, project.contains("<nature>com.ti.ccstudio.core.ccsNature</nature>")
				&& project.contains("<locationURI>CCS_WORKSPACE_DIR/shared/util.c</locationURI>"));
		// Only the prefix 70. of ccsVersion is checked, so any later digits pass.
		assertTrue(ccsProject, ccsProject.contains("<deviceFamily value=\"MSP430\"/>") && ccsProject.contains("<ccsVersion value=\"70."));
		// Expected result: the version tag is added, ${WORKSPACE_LOC} becomes
		// ${CCS_WORKSPACE_DIR}, the compiler include folder is added, and the link-info file is
		// named through ${ProjName}.
		assertTrue(cProject, cProject.contains("value=\"CCS_MBS_VERSION=70.0.0\"") && cProject.contains("value=\"${CCS_WORKSPACE_DIR}/shared\"")
				&& cProject.contains("value=\"${CG_TOOL_ROOT}/include\"") && cProject.contains("value=\"${ProjName}_linkInfo.xml\""));

		// the build compiles the relinked file and loads the project again: now current, it is left as it is
		run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "legacy");
		// The file must compile at its real workspace path, and ${ProjName}_linkInfo.xml must
		// reach the linker expanded to legacy_linkInfo.xml.
		assertTrue(install.output, install.output.contains("Finished building: \"" + install.in.resolve("ws/shared/util.c") + "\"")
				&& install.output.contains("--xml_link_info=legacy_linkInfo.xml"));
		assertEquals(project, read("old/legacy/.project"));
		assertEquals(ccsProject, read("old/legacy/.ccsproject"));
		assertEquals(cProject, read("old/legacy/.cproject"));
	}

	@Test
	public void targetConfigurationFollowsDeviceAndConnection() throws Exception {
		// Both specs name the same device and connection and differ only in output type.
		install.write("spec/blink.projectspec", "<projectSpec><project name='blink' device='MSP430G2553' connection='TIMSP430-USB.xml' "
				+ "outputType='executable' toolChain='TI' cgtVersion='21.6.1.LTS'/></projectSpec>");
		install.write("spec/lib.projectspec", "<projectSpec><project name='lib' device='MSP430G2553' connection='TIMSP430-USB.xml' "
				+ "outputType='staticLibrary' toolChain='TI' cgtVersion='21.6.1.LTS'/></projectSpec>");
		run("com.ti.ccs.apps.projectImport", "-ccs.location", install.in.resolve("spec/blink.projectspec").toString());
		// Named after the device and placed in targetConfigs of the project created under ws.
		String ccxml = read("ws/blink/targetConfigs/MSP430G2553.ccxml");
		assertTrue(ccxml, ccxml.contains("<instance href=\"connections/TIMSP430-USB.xml\" id=\"TI MSP430 USB1\"/>")
				&& ccxml.contains("<instance href=\"devices/MSP430G2553.xml\" id=\"MSP430G2553\"/>"));
		run("com.ti.ccs.apps.projectImport", "-ccs.location", install.in.resolve("spec/lib.projectspec").toString());
		// The static library, imported with the same device and connection, gets no target
		// configuration.
		assertFalse(Files.exists(install.in.resolve("ws/lib/targetConfigs/MSP430G2553.ccxml")));

		// a new device gets its own target configuration, with the project's connection, and it becomes the active one
		run("com.ti.ccs.apps.projectModify", "-ccs.projects", "blink", "-ccs.device", "MSP430F5529");
		ccxml = read("ws/blink/targetConfigs/MSP430F5529.ccxml");
		assertTrue(ccxml, ccxml.contains("<instance href=\"connections/TIMSP430-USB.xml\" id=\"TI MSP430 USB1\"/>")
				&& ccxml.contains("<instance href=\"devices/MSP430F5529.xml\" id=\"MSP430F5529\"/>"));
		// The switch of active configuration is recorded in .ccsproject as a project-relative
		// path.
		assertTrue(read("ws/blink/.ccsproject").contains("<activeTargetConfiguration value=\"targetConfigs/MSP430F5529.ccxml\"/>"));
	}

	@Test
	public void buildOfExecutableGivesOptimizationAdvice() throws Exception {
		// Two projects that differ only in output type; only the executable should receive advice.
		run("com.ti.ccs.apps.projectCreate", "-ccs.name", "hello", "-ccs.device", "MSP430G2553", "-ccs.outputType", "executable",
				"-ccs.toolChain", "TI", "-ccs.cgtVersion", "21.6.1.LTS");
		run("com.ti.ccs.apps.projectCreate", "-ccs.name", "lib", "-ccs.device", "MSP430G2553", "-ccs.outputType", "staticLibrary",
				"-ccs.toolChain", "TI", "-ccs.cgtVersion", "21.6.1.LTS");
		install.write("ws/hello/main.c", "int main(void) { return 0; }\n");
		install.write("ws/hello/util.c", "int util(void) { return 1; }\n");
		install.write("ws/lib/lib.c", "int lib(void) { return 1; }\n");
		// Both projects build in one run, so the absence of "Advice: lib" in the same output shows
		// that the library was skipped.
		run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "hello", "lib");
		// Only the first message is checked for the suggested --opt_level=2.
		assertTrue(install.output, install.output.contains("Advice: hello: main.c is compiled without optimization; build it with --opt_level=2")
				&& install.output.contains("Advice: hello: util.c is compiled without optimization"));
		assertFalse(install.output, install.output.contains("Advice: lib"));
	}

	private void run(String application, String... args) throws Exception {
		int exitCode = install.run(application, args);
		// Passing install.output as the message puts the failing application's console text into
		// the assertion error.
		assertEquals(install.output, 0, exitCode);
	}

	private String read(String file) throws IOException {
		return Files.readString(install.in.resolve(file));
	}
}
