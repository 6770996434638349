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
 * Imports a TI Clang system project with OptiShare enabled and its two application projects on a two-core Arm device from a
 * .projectspec with the projectImport application of the built install (target/install), and builds them with projectBuild
 * (app2 with a source in a subfolder):
 * the applications are linked with function hashes in their link information, OptiShare runs over it and the shared object
 * is linked, then each application is linked again importing it. Without the OptiShare utility in the compiler, the system
 * project is not built.
 */
public class OptiShareIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void optiShareLinksTheSharedObjectAndTheApplicationsAgain() throws Exception {
		InstallRun install = new InstallRun(tmp);
		Path in = install.in;
		// The two cpus give two cores. The device's TICLANG options are -mcpu=cortex-m4.
		install.write("targetdb/devices/ARMDUAL.xml", "<device id='ARMDUAL' name='ARMDUAL' partnum='ARMDUAL'><property id='TICLANGCompilerBuildOptions' Value='-mcpu=cortex-m4'/>"
				+ "<cpu id='C0' isa='Cortex M'/><cpu id='C1' isa='Cortex M'/></device>");
		install.write("targetdb/timestamp", "");
		// The folder name gives the version 3.2.0.LTS, which cgtVersion TICLANG_3.2.0.LTS names
		// below.
		install.ticlang("tools/ti-cgt-armllvm_3.2.0.LTS");
		assertEquals(install.output, 0, install.run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString()));

		install.write("spec/main.c", "int main(void) { return 0; }\n");
		install.write("spec/drv/d.c", "int d(void) { return 1; }\n");
		install.write("spec/system.xml", "<system>\n<project id='a1' name='app1' configuration='Debug'/>\n<project id='a2' name='app2' configuration='Debug'/>\n"
				+ "<core id='C0' project='a1'/><core id='C1' project='a2'/>\n</system>\n");
		String device = "device='ARMDUAL' toolChain='TICLANG' cgtVersion='TICLANG_3.2.0.LTS'";
		// targetDirectory puts d.c under drv, so its object is ./drv/d.o.
		install.write("spec/system.projectspec", "<projectSpec><project name='app1' outputType='executable' " + device + "><file path='main.c'/></project>"
				+ "<project name='app2' outputType='executable' " + device + "><file path='main.c'/><file path='drv/d.c' targetDirectory='drv'/></project>"
				+ "<project name='sys' outputType='system' enableOptiShareTool='true' " + device + "><file path='system.xml'/></project></projectSpec>");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectImport", "-ccs.location", in.resolve("spec/system.projectspec").toString()));

		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "sys", "-ccs.buildType", "full"));
		String output = install.output, bin = in.resolve("tools/ti-cgt-armllvm_3.2.0.LTS/bin") + "/", ws = in.resolve("ws") + "/";
		// The first link of app1 asks for function hashes in its link information.
		int link = output.indexOf(" -Wl,--xml_link_info=app1_linkInfo.xml -Wl,--gen_xml_func_hash -o\"app1.out\" \"./main.o\"");
		int optiShare = output.indexOf(bin + "tiarmoptishare --cmd_file=sys.cmd --info_table=sys.info ");
		int sharedObject = output.indexOf("\"" + bin + "tiarmclang\" \"sys.cmd\" -Wl,-m\"sys.map\" -Wl,-o\"sys.out\"\n");
		int secondLink = output.indexOf(" -Wl,--import_sso=\"" + ws + "sys/Debug/sys.out\" -Wl,--xml_link_info=\"app1_linkInfo_optishare.xml\" -o\"app1_optishare.out\" \"./main.o\"");
		// indexOf gives -1 when absent. Requiring link at 0 or above and each later index strictly
		// greater proves all four are present and in this order.
		assertTrue(output, 0 <= link && link < optiShare && optiShare < sharedObject && sharedObject < secondLink);
		// OptiShare gets both link information files, app1's before app2's.
		assertTrue(output, output.contains(" \"" + ws + "app1/Debug/app1_linkInfo.xml\" \"" + ws + "app2/Debug/app2_linkInfo.xml\"\n"));
		// The -1 limit keeps trailing empty strings, so length - 1 counts every match. That is
		// once per application, because the second link compiles nothing.
		assertEquals(output, 2, output.split("Building file: \"../main.c\"", -1).length - 1); // the second link compiles nothing
		// sys.cmd lists each application's first link output.
		assertEquals(ws + "app1/Debug/app1.out\n" + ws + "app2/Debug/app2.out\n", Files.readString(in.resolve("ws/sys/Debug/sys.cmd")));
		assertEquals("tiarmclang 3.2.0.LTS linked:\nsys.cmd\n", Files.readString(in.resolve("ws/sys/Debug/sys.out")));
		// The second link of app2 has its objects, drv first, and then imports the shared object.
		assertEquals("tiarmclang 3.2.0.LTS linked:\n./drv/d.o\n./main.o\n--import_sso " + ws + "sys/Debug/sys.out\n", Files.readString(in.resolve("ws/app2/Debug/app2_optishare.out")));
		assertTrue(Files.readString(in.resolve("ws/app2/Debug/app2_linkInfo.xml")).contains("<function_hash input=\"./main.o\">"));

		// a compiler without the OptiShare utility: the system project is not built
		Files.delete(in.resolve("tools/ti-cgt-armllvm_3.2.0.LTS/bin/tiarmoptishare"));
		assertEquals(install.output, 1, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "sys", "-ccs.buildType", "full"));
		assertTrue(install.output, install.output.contains("!ERROR: /sys:1: Project 'sys' uses OptiShare, but its compiler does not support it.\n"));
		// Nothing is built at all, not even the applications.
		assertFalse(install.output, install.output.contains("Building"));
	}
}
