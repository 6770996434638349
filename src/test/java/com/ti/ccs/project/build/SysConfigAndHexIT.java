/*
 * @Before writes the device, the compiler under tools, SysConfig under sysconfig_1.20.0, main.c
 * and board.syscfg, but runs no application; each test calls importAndBuild, which runs initialize
 * with the products folder the test names, imports app with the test's attributes and returns
 * projectBuild's exit code.
 */
package com.ti.ccs.project.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Imports MSP430 projects from .projectspec files with the projectImport application of the built install (target/install)
 * and builds them with projectBuild: the SysConfig tool on a .syscfg script (the SysConfig stand-in discovered by initialize
 * as a product), and the hex utility on the linker output, in the format its options name.
 */
public class SysConfigAndHexIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallRun install;
	private Path in;

	@Before
	public void makeInput() throws Exception {
		install = new InstallRun(tmp);
		in = install.in;
		install.write("targetdb/devices/MSP430G2553.xml", "<device id='MSP430G2553' name='MSP430G2553' partnum='MSP430G2553'><cpu id='C' isa='MSP430'/></device>");
		install.write("targetdb/timestamp", "");
		install.compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		install.sysConfig("sysconfig_1.20.0");
		// main.c includes a header that only SysConfig generates, so it compiles only once the
		// generated folder is on the include path.
		install.write("app/main.c", "#include \"ti_drivers_GPIO.h\"\nint main(void) { ti_drivers_GPIO_init(); return 0; }\n");
		// Two modules are expected to give two generated sources, ti_drivers_GPIO.c and
		// ti_drivers_Timer.c, both compiled and linked.
		install.write("app/board.syscfg", "const GPIO = scripting.addModule(\"/ti/drivers/GPIO\");\nconst Timer = scripting.addModule(\"/ti/drivers/Timer\");\n");
	}

	@Test
	public void sysConfigGeneratesSourcesThatAreCompiledAndLinked() throws Exception {
		install.write("sdk/product.json", "{}");
		// Passing the SysConfig folder as the products folder lets initialize discover it.
		assertEquals(install.output, 0, importAndBuild(in.resolve("sysconfig_1.20.0"), "enableSysConfigTool='true' sysConfigBuildOptions='--product "
				+ in.resolve("sdk/product.json") + " --context CPU0' sysConfigMultiScriptMode='collaborating'"));
		assertTrue(install.output, install.output.contains(in.resolve("sysconfig_1.20.0/sysconfig_cli.sh") + " --product " + in.resolve("sdk/product.json")
				+ " --script \"" + in.resolve("ws/app/board.syscfg") + "\" --context CPU0 --output \"syscfg\" --compiler ccs\n"));
		// Generated sources are compiled with Debug/syscfg as an include path, and their objects
		// are kept in syscfg.
		assertTrue(install.output, install.output.contains(" --include_path=\"" + in.resolve("ws/app/Debug/syscfg") + "\" --obj_directory=\"syscfg\" \"syscfg/ti_drivers_Timer.c\"\n"));
		assertTrue(install.output, install.output.contains(" -o\"app.out\" \"./syscfg/ti_drivers_GPIO.obj\" \"./syscfg/ti_drivers_Timer.obj\" \"./main.obj\""));
		assertTrue(read("ws/app/Debug/main.d").contains("main.obj: syscfg/ti_drivers_GPIO.h\n"));
		// The generated objects are linked before main.obj.
		assertEquals("cl430 21.6.1.LTS linked:\n./syscfg/ti_drivers_GPIO.obj\n./syscfg/ti_drivers_Timer.obj\n./main.obj\n", read("ws/app/Debug/app.out"));
	}

	@Test
	public void hexUtilityConvertsTheLinkerOutput() throws Exception {
		// No folder in/none is ever created, so no product is discovered; the hex utility comes
		// from the compiler's bin folder.
		assertEquals(install.output, 0, importAndBuild(in.resolve("none"), "enableHexTool='true' hexBuildOptions='--ti_txt'"));
		// With --ti_txt the output is expected as app.txt, converted from app.out.
		assertTrue(install.output, install.output.contains("/ti-cgt-msp430_21.6.1.LTS/bin/hex430 --ti_txt -o\"app.txt\" \"app.out\""));
		// app.txt holds what the copied hex430 printed (its name, version, format and input),
		// followed by the linked image itself.
		assertEquals("hex430 21.6.1.LTS ti_txt image of app.out:\n" + read("ws/app/Debug/app.out"), read("ws/app/Debug/app.txt"));
	}

	@Test
	public void sysConfigScriptWithoutSysConfigProductFailsTheBuild() throws Exception {
		assertEquals(install.output, 1, importAndBuild(in.resolve("none"), "enableSysConfigTool='true'"));
		// Make reports exit status 127, the shell's code for a command not found, from the rule
		// that generates syscfg/error.h.
		assertTrue(install.output, install.output.contains("!ERROR: /app:0: [subdir_rules.mk:9: syscfg/error.h] Error 127"));
		// The failed step stops the build before linking.
		assertFalse(Files.exists(in.resolve("ws/app/Debug/app.out")));
	}

	/* initializes with the products of the folder, imports the project app of a .projectspec with the attributes (that enable a tool), and builds it */
	private int importAndBuild(Path products, String attributes) throws Exception {
		// initialize must succeed in every test and is asserted here; only the build's exit code
		// is returned, so a test can expect failure.
		assertEquals(install.output, 0, install.run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString(),
				"-ccs.productDiscoveryPath", products.toString()));
		install.write("app/app.projectspec", "<projectSpec><project name='app' device='MSP430G2553' outputType='executable' toolChain='TI' cgtVersion='21.6.1.LTS' "
				+ attributes + "><file path='main.c'/><file path='board.syscfg'/></project></projectSpec>");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectImport", "-ccs.location", in.resolve("app/app.projectspec").toString()));
		return install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "app", "-ccs.buildType", "full");
	}

	private String read(String file) throws Exception {
		return Files.readString(in.resolve(file));
	}
}
