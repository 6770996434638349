/*
 * Runs the initialize application on an install tree built in a temporary folder, then checks the
 * console text and the cache files it leaves under the install's configuration folder. The @Before
 * method lays out device XML, a product descriptor, a SysConfig folder and two compiler roots
 * under install.in. Each test calls run with discovery options and reads the results back through
 * read, which resolves paths against install.configuration. The second test makes four runs on the
 * same configuration folder, so each step depends on the discovery-path state saved by the run
 * before it.
 */
package com.ti.ccs.project.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs the headless initialize application of the built install (target/install) as eclipsec does, on input made here. */
public class InitializeIT {

	/**
	 * A fresh root for each test keeps the caches and discovery-path state of one test away from
	 * the other.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rebuilt before each test; its output field holds the console text of the last run and serves
	 * as the assertion message.
	 */
	private InstallRun install;
	/**
	 * Root under which every input file and discovery folder is written.
	 */
	private Path in;

	@Before
	public void makeInput() throws IOException {
		install = new InstallRun(tmp);
		in = install.in;
		// Two devices with different isa values; both must appear in the device index after
		// initialization.
		install.write("targetdb/devices/MSP430G2553.xml", "<device id='MSP430G2553' name='MSP430G2553' partnum='MSP430G2553'><cpu id='C' isa='MSP430'/></device>");
		install.write("targetdb/devices/MSP430F5529.xml", "<device id='MSP430F5529' name='MSP430F5529' partnum='MSP430F5529'><cpu id='C' isa='MSP430X'/></device>");
		install.write("targetdb/timestamp", "");
		// The package.tirex.json version 1.0.0 is the value expected next to this folder's path in
		// productDescriptor.cache.log.
		install.write("products/mysdk_1_00/package.tirex.json", "{\"id\":\"com.example.mysdk\",\"name\":\"My SDK\",\"version\":\"1.0.0\",\"type\":\"software\"}");
		install.write("sysconfig_1.20.0/sysconfig_cli.sh", "#!/bin/sh\n");
		// The text 1.20.0+3587, without its newline, is what the product cache must report for the
		// sysconfig folder.
		install.write("sysconfig_1.20.0/dist/version.txt", "1.20.0+3587\n");
		// Two compilers in separate roots: the first test discovers only the tools root, and the
		// second switches between old and tools to see which versions enter the compiler cache.
		install.compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		install.compiler("old/ti-cgt-msp430_20.2.7.LTS");
	}

	@Test
	public void initializeLoadsDevicesAndDiscoversCompilerProductAndSysConfig() throws Exception {
		// Paths are joined with ';', and the missing entry names a folder that is never created,
		// so the run must still exit 0. Only tools is searched here, so 20.2.7.LTS under old stays
		// undiscovered.
		assertEquals(0, run("-ccs.toolDiscoveryPath", in.resolve("tools") + ";" + in.resolve("missing"),
				"-ccs.productDiscoveryPath", in.resolve("products") + ";" + in.resolve("sysconfig_1.20.0"),
				"-ccs.generateRtsLibraries"));
		assertTrue(install.output, install.output.contains("Initializing TargetDB cache... done"));
		assertTrue(install.output, install.output.contains("Discovering products and compilers... done"));
		assertTrue(install.output, install.output.contains("Generating RTS libraries for MSP430 v21.6.1.LTS"));

		// Each compiler cache line pairs the compiler root with its version, separated by " : ".
		assertTrue(read("com.ti.ccs.project/compilerProperties.cache.log").contains(in.resolve("tools/ti-cgt-msp430_21.6.1.LTS") + " : 21.6.1.LTS"));
		String products = read("com.ti.ccs.project/productDescriptor.cache.log");
		assertTrue(products, products.contains(in.resolve("products/mysdk_1_00") + " : 1.0.0"));
		assertTrue(products, products.contains(in.resolve("sysconfig_1.20.0") + " : 1.20.0+3587"));
		String devices = read("com.ti.ccs.targetdb/deviceIndex.cache");
		assertTrue(devices.contains("MSP430G2553") && devices.contains("MSP430F5529"));
		// The RTS library must sit in the discovered compiler's lib folder and name the compiler
		// version that built it.
		assertTrue(Files.readString(in.resolve("tools/ti-cgt-msp430_21.6.1.LTS/lib/rts430_eabi.lib")).contains("built with cl430 21.6.1.LTS"));
	}

	@Test
	public void toolDiscoveryPathReplaceRestoreReset() throws Exception {
		// Relative to the configuration folder; each listed path carries an active or inactive
		// state followed by a tab.
		String path = "com.ti.ccs.project/CodegenToolDiscoveryManager.discoveryPath";
		String tools = in.resolve("tools").toString(), old = in.resolve("old").toString();
		// The plain option makes old the active path, so only 20.2.7.LTS is cached.
		assertEquals(0, run("-ccs.toolDiscoveryPath", old));
		assertTrue(read(path).contains("active\t" + old));
		assertTrue(read("com.ti.ccs.project/compilerProperties.cache.log").contains(" : 20.2.7.LTS"));

		// :replace turns the earlier path inactive and makes tools active; the cache then holds
		// only the tools compiler.
		assertEquals(0, run("-ccs.toolDiscoveryPath:replace", tools));
		assertTrue(read(path).contains("inactive\t" + old) && read(path).contains("active\t" + tools));
		String log = read("com.ti.ccs.project/compilerProperties.cache.log");
		assertTrue(log, log.contains(" : 21.6.1.LTS") && !log.contains(" : 20.2.7.LTS"));

		// :restore reactivates the inactive entry, so both compilers are cached again and no entry
		// stays inactive.
		assertEquals(0, run("-ccs.toolDiscoveryPath:restore"));
		assertFalse(read(path).contains("inactive"));
		log = read("com.ti.ccs.project/compilerProperties.cache.log");
		assertTrue(log, log.contains(" : 21.6.1.LTS") && log.contains(" : 20.2.7.LTS"));

		// :reset clears both paths; " : 2" matches any cached version starting with 2, so neither
		// 20.x nor 21.x may remain.
		assertEquals(0, run("-ccs.toolDiscoveryPath:reset"));
		assertFalse(read(path).contains(tools) || read(path).contains(old));
		assertFalse(read("com.ti.ccs.project/compilerProperties.cache.log").contains(" : 2"));
	}

	private int run(String... args) throws Exception {
		return install.run("com.ti.common.core.initialize", args);
	}

	private String read(String file) throws IOException {
		// ISO-8859-1 maps every byte to one char, so the cache files read without decoding errors
		// whatever bytes they hold.
		return new String(Files.readAllBytes(install.configuration.resolve(file)), StandardCharsets.ISO_8859_1);
	}
}
