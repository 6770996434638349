package com.ti.ccs.project.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs the headless initialize application of the built install (target/install) as eclipsec does, on input made here. */
public class InitializeIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path in, configuration;
	private String output;

	@Before
	public void makeInput() throws IOException {
		in = tmp.newFolder("in").toPath();
		write("targetdb/devices/MSP430G2553.xml", "<device id='MSP430G2553' name='MSP430G2553' partnum='MSP430G2553'><cpu id='C' isa='MSP430'/></device>");
		write("targetdb/devices/MSP430F5529.xml", "<device id='MSP430F5529' name='MSP430F5529' partnum='MSP430F5529'><cpu id='C' isa='MSP430X'/></device>");
		write("targetdb/timestamp", "");
		write("products/mysdk_1_00/package.tirex.json", "{\"id\":\"com.example.mysdk\",\"name\":\"My SDK\",\"version\":\"1.0.0\",\"type\":\"software\"}");
		write("sysconfig_1.20.0/sysconfig_cli.sh", "#!/bin/sh\n");
		write("sysconfig_1.20.0/dist/version.txt", "1.20.0+3587\n");
		compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		compiler("old/ti-cgt-msp430_20.2.7.LTS");
		configuration = tmp.newFolder("configuration").toPath();
		copy(Paths.get("target/install/configuration"), configuration);
	}

	@Test
	public void initializeLoadsDevicesAndDiscoversCompilerProductAndSysConfig() throws Exception {
		assertEquals(0, run("-ccs.toolDiscoveryPath", in.resolve("tools") + ";" + in.resolve("missing"),
				"-ccs.productDiscoveryPath", in.resolve("products") + ";" + in.resolve("sysconfig_1.20.0"),
				"-ccs.generateRtsLibraries"));
		assertTrue(output, output.contains("Initializing TargetDB cache... done"));
		assertTrue(output, output.contains("Discovering products and compilers... done"));
		assertTrue(output, output.contains("Generating RTS libraries for MSP430 v21.6.1.LTS"));

		assertTrue(read("com.ti.ccs.project/compilerProperties.cache.log").contains(in.resolve("tools/ti-cgt-msp430_21.6.1.LTS") + " : 21.6.1.LTS"));
		String products = read("com.ti.ccs.project/productDescriptor.cache.log");
		assertTrue(products, products.contains(in.resolve("products/mysdk_1_00") + " : 1.0.0"));
		assertTrue(products, products.contains(in.resolve("sysconfig_1.20.0") + " : 1.20.0+3587"));
		String devices = read("com.ti.ccs.targetdb/deviceIndex.cache");
		assertTrue(devices.contains("MSP430G2553") && devices.contains("MSP430F5529"));
		assertTrue(Files.readString(in.resolve("tools/ti-cgt-msp430_21.6.1.LTS/lib/rts430_eabi.lib")).contains("built with cl430 21.6.1.LTS"));
	}

	@Test
	public void toolDiscoveryPathReplaceRestoreReset() throws Exception {
		String path = "com.ti.ccs.project/CodegenToolDiscoveryManager.discoveryPath";
		String tools = in.resolve("tools").toString(), old = in.resolve("old").toString();
		assertEquals(0, run("-ccs.toolDiscoveryPath", old));
		assertTrue(read(path).contains("active\t" + old));
		assertTrue(read("com.ti.ccs.project/compilerProperties.cache.log").contains(" : 20.2.7.LTS"));

		assertEquals(0, run("-ccs.toolDiscoveryPath:replace", tools));
		assertTrue(read(path).contains("inactive\t" + old) && read(path).contains("active\t" + tools));
		String log = read("com.ti.ccs.project/compilerProperties.cache.log");
		assertTrue(log, log.contains(" : 21.6.1.LTS") && !log.contains(" : 20.2.7.LTS"));

		assertEquals(0, run("-ccs.toolDiscoveryPath:restore"));
		assertFalse(read(path).contains("inactive"));
		log = read("com.ti.ccs.project/compilerProperties.cache.log");
		assertTrue(log, log.contains(" : 21.6.1.LTS") && log.contains(" : 20.2.7.LTS"));

		assertEquals(0, run("-ccs.toolDiscoveryPath:reset"));
		assertFalse(read(path).contains(tools) || read(path).contains(old));
		assertFalse(read("com.ti.ccs.project/compilerProperties.cache.log").contains(" : 2"));
	}

	private int run(String... args) throws Exception {
		Path install = Paths.get("target/install").toAbsolutePath();
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.ti.ccs.targetdb.dir=" + in.resolve("targetdb"), "-Dccs.productDir=" + in.resolve("ccs"),
				"-jar", install.resolve("org.eclipse.equinox.launcher.jar").toString(), "-install", install.toString(),
				"-configuration", configuration.toString(), "-data", in.resolve("ws").toString(), "-noSplash",
				"-application", "com.ti.common.core.initialize"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(configuration.resolve(file)), StandardCharsets.ISO_8859_1);
	}

	private void write(String file, String text) throws IOException {
		Files.createDirectories(in.resolve(file).getParent());
		Files.writeString(in.resolve(file), text);
	}

	/* the compiler stand-in of stubs/compiler in a folder whose name gives its version */
	private void compiler(String dir) throws IOException {
		copy(Paths.get("stubs/compiler"), in.resolve(dir));
		in.resolve(dir).resolve("bin/cl430").toFile().setExecutable(true);
		in.resolve(dir).resolve("lib/mklib").toFile().setExecutable(true);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t);
			}
		}
	}
}
