package com.ti.ccs.project.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Imports a system project and its two application projects on a two-core device from a .projectspec with the projectImport
 * application of the built install (target/install), and builds them with projectBuild: the system project's system.xml binds
 * the applications to the cores, orders their builds and wraps them in its pre- and post-build steps; the applications' SysConfig
 * scripts collaborate.
 */
public class SystemProjectIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void systemProjectBuildsItsApplicationsInOrder() throws Exception {
		InstallRun install = new InstallRun(tmp);
		Path in = install.in;
		// The two cpus C0 and C1 are the cores system.xml binds the applications to.
		install.write("targetdb/devices/MSP430DUAL.xml", "<device id='MSP430DUAL' name='MSP430DUAL' partnum='MSP430DUAL'><cpu id='C0' isa='MSP430'/><cpu id='C1' isa='MSP430'/></device>");
		install.write("targetdb/timestamp", "");
		install.compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		install.sysConfig("sysconfig_1.20.0");
		assertEquals(install.output, 0, install.run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString(),
				"-ccs.productDiscoveryPath", in.resolve("sysconfig_1.20.0").toString()));

		// app1 refers to app2 through a binding, so app2 is built first; the other binding gives app1 an include path
		install.write("spec/main.c", "int main(void) { return 0; }\n");
		// ${PROJECT_ROOT} in a binding is the system project's root, so app1 gets ws/sys as its
		// include path.
		install.write("spec/system.xml", "<system>\n<project id='a1' name='app1' configuration='Debug'><bind variable='PEER' value='${workspace_loc:/app2/Debug}'/>"
				+ "<bind variable='SYSTEM_DIR' value='${PROJECT_ROOT}'/></project>\n<project id='a2' name='app2' configuration='Debug'/>\n"
				+ "<core id='C0' project='a1'/><core id='C1' project='a2'/>\n<preBuildSteps><step command='echo system pre-build step'/></preBuildSteps>\n"
				+ "<postBuildSteps><step command='echo system post-build step'/></postBuildSteps>\n</system>\n");
		// each application's SysConfig script collaborates with the other's, each in its own context
		install.write("spec/a.syscfg", "const GPIO = scripting.addModule(\"/ti/drivers/GPIO\");\n");
		install.write("spec/b.syscfg", "const UART = scripting.addModule(\"/ti/drivers/UART\");\n");
		String app = "outputType='executable' device='MSP430DUAL' toolChain='TI' cgtVersion='21.6.1.LTS' enableSysConfigTool='true' sysConfigMultiScriptMode='collaborating' ";
		// ${SYSTEM_DIR} in app1's options is defined only by the system project's binding.
		install.write("spec/system.projectspec", "<projectSpec><project name='app1' " + app + "sysConfigBuildOptions='--context C0' compilerBuildOptions='--include_path=${SYSTEM_DIR}'>"
				+ "<file path='main.c'/><file path='a.syscfg'/></project><project name='app2' " + app + "sysConfigBuildOptions='--context C1'><file path='main.c'/><file path='b.syscfg'/></project>"
				+ "<project name='sys' outputType='system' device='MSP430DUAL' toolChain='TI' cgtVersion='21.6.1.LTS'><file path='system.xml'/></project></projectSpec>");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectImport", "-ccs.location", in.resolve("spec/system.projectspec").toString()));

		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "sys", "-ccs.buildType", "full"));
		String output = install.output;
		int preBuild = output.indexOf("\nsystem pre-build step\n"), app2 = output.indexOf("Building target: \"app2.out\"");
		int app1 = output.indexOf("Building target: \"app1.out\""), postBuild = output.indexOf("\nsystem post-build step\n");
		// indexOf gives -1 when absent. Requiring preBuild at 0 or above with strictly rising
		// indexes proves all four are present and in this order.
		assertTrue(output, 0 <= preBuild && preBuild < app2 && app2 < app1 && app1 < postBuild);
		// The system steps run as their own gmake targets.
		assertTrue(output, output.contains("gmake system-pre-build -r\n") && output.contains("gmake system-post-build -r\n"));
		assertTrue(output, output.contains(" --include_path=" + in.resolve("ws/sys") + " "));
		// In collaborating mode one SysConfig run gets both scripts: app2's with its context
		// quoted, then app1's.
		assertTrue(output, output.contains("/sysconfig_cli.sh --script \"" + in.resolve("ws/app2/b.syscfg") + "\" --context \"C1\" --script \""
				+ in.resolve("ws/app1/a.syscfg") + "\" --context C0 --output \"syscfg\" --compiler ccs\n"));
		// Each application links only the module its own script adds.
		assertEquals("cl430 21.6.1.LTS linked:\n./syscfg/ti_drivers_GPIO.obj\n./main.obj\n", Files.readString(in.resolve("ws/app1/Debug/app1.out")));
		assertEquals("cl430 21.6.1.LTS linked:\n./syscfg/ti_drivers_UART.obj\n./main.obj\n", Files.readString(in.resolve("ws/app2/Debug/app2.out")));

		// an application of the system project is built in its system project's build, alone
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "app2", "-ccs.buildType", "full"));
		assertTrue(install.output, install.output.contains("\nsystem pre-build step\n") && install.output.contains("Building target: \"app2.out\"")
				&& install.output.contains("\nsystem post-build step\n"));
		// app1 is not built.
		assertFalse(install.output, install.output.contains("app1.out"));
	}
}
