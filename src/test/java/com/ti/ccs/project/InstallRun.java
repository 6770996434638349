package com.ti.ccs.project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/*
 * Runs applications of the built install (target/install) as eclipsec does, on input made in the folder 'in' (targetdb in
 * in/targetdb, workspace in/ws) and with a copy of the install's configuration area, so that tests don't share state.
 */
public class InstallRun {

	public final Path in, configuration;
	public String output;
	/* the workspace folder under 'in' of the next runs */
	public String workspace = "ws";

	public InstallRun(TemporaryFolder tmp) throws IOException {
		in = tmp.newFolder("in").toPath();
		configuration = tmp.newFolder("configuration").toPath();
		copy(Paths.get("target/install/configuration"), configuration);
	}

	/* runs the application to its end, keeps what it printed in 'output' and returns its exit code */
	public int run(String application, String... args) throws Exception {
		Path install = Paths.get("target/install").toAbsolutePath();
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.ti.ccs.targetdb.dir=" + in.resolve("targetdb"), "-Dccs.productDir=" + in.resolve("ccs"),
				"-jar", install.resolve("org.eclipse.equinox.launcher.jar").toString(), "-install", install.toString(),
				"-configuration", configuration.toString(), "-data", in.resolve(workspace).toString(), "-noSplash",
				"-application", application));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	public void write(String file, String text) throws IOException {
		Files.createDirectories(in.resolve(file).getParent());
		Files.writeString(in.resolve(file), text);
	}

	/* the compiler stand-in of stubs/compiler in the folder in/dir, whose name gives its version; returns its bin/cl430 */
	public Path compiler(String dir) throws IOException {
		copy(Paths.get("stubs/compiler"), in.resolve(dir));
		in.resolve(dir).resolve("lib/mklib").toFile().setExecutable(true);
		in.resolve(dir).resolve("bin/adv430").toFile().setExecutable(true);
		in.resolve(dir).resolve("bin/ar430").toFile().setExecutable(true);
		Path cl = in.resolve(dir).resolve("bin/cl430");
		cl.toFile().setExecutable(true);
		in.resolve(dir).resolve("bin/hex430").toFile().setExecutable(true);
		return cl;
	}

	/* the SysConfig stand-in of stubs/sysconfig in the folder in/dir, for initialize's -ccs.productDiscoveryPath */
	public void sysConfig(String dir) throws IOException {
		copy(Paths.get("stubs/sysconfig"), in.resolve(dir));
		in.resolve(dir).resolve("sysconfig_cli.sh").toFile().setExecutable(true);
	}

	/* an MSP430G2553 in the targetdb and the compiler stand-in 21.6.1.LTS discovered by the initialize application; returns its bin/cl430 */
	public Path msp430() throws Exception {
		write("targetdb/devices/MSP430G2553.xml", "<device id='MSP430G2553' name='MSP430G2553' partnum='MSP430G2553'><cpu id='C' isa='MSP430'/></device>");
		write("targetdb/timestamp", "");
		Path cl = compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		if (run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString()) != 0)
			throw new AssertionError(output);
		return cl;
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
