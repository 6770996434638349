/*
 * Tests CompilerDependencyGenerator_TI without a workspace: postProcessDependencyFile turns a
 * .d_raw file into a .d file, and getDependencySourceInfo chooses the dependency file and options
 * for a source.
 */
package com.ti.ccs.project.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCommands;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompilerDependencyGenerator_TITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CompilerDependencyGenerator_TI generator = new CompilerDependencyGenerator_TI();

	/**
	 * The proxy answers getOptions with no options and getToolCommand with cl430, and returns null
	 * for every other method.
	 */
	private static final ITool COMPILER = (ITool) Proxy.newProxyInstance(ITool.class.getClassLoader(), new Class<?>[] { ITool.class },
			(proxy, method, args) -> method.getName().equals("getOptions") ? new IOption[0]
					: method.getName().equals("getToolCommand") ? "cl430" : null);

	@Test
	public void rawFileBecomesFixedDependencyFileWithPathsRelativeToBuildDirectory() throws Exception {
		File buildDir = tmp.newFolder("Debug");
		File raw = new File(buildDir, "main.d_raw");
		// One header lies under the build folder, the other outside it.
		Files.write(raw.toPath(), ("main.obj: " + buildDir + "/src/gen.h\n"
				+ "main.obj: /opt/ti/include/stdio.h\n").getBytes());

		// true means main.d was written from the raw file.
		assertTrue(generator.postProcessDependencyFile(Path.fromOSString(raw.getPath()), null, null, Path.fromOSString(buildDir.getPath())));

		String d = new String(Files.readAllBytes(new File(buildDir, "main.d").toPath()));
		assertTrue(d, d.startsWith("# FIXED"));
		// A path under the build folder is made relative, <buildDir>/src/gen.h becoming src/gen.h,
		// while /opt/ti/include/stdio.h stays absolute.
		assertTrue(d, d.contains("main.obj: src/gen.h\n"));
		assertTrue(d, d.contains("main.obj: /opt/ti/include/stdio.h\n"));
		assertTrue(d, d.contains("\nsrc/gen.h:\n") && d.contains("\n/opt/ti/include/stdio.h:\n")); // empty rules for removed headers
		// The raw file is removed once converted.
		assertFalse(raw.exists());
	}

	@Test
	public void fileAlreadyFixedIsLeftAlone() throws Exception {
		File buildDir = tmp.newFolder("Debug");
		File raw = new File(buildDir, "main.d_raw");
		// A raw file that already begins with the # FIXED marker counts as processed.
		Files.write(raw.toPath(), "# FIXED\n\nmain.obj: ../main.c\n".getBytes());

		// false, no main.d and the raw file kept: nothing is converted twice.
		assertFalse(generator.postProcessDependencyFile(Path.fromOSString(raw.getPath()), null, null, Path.fromOSString(buildDir.getPath())));
		assertFalse(new File(buildDir, "main.d").exists());
		assertTrue(raw.exists());
	}

	@Test
	public void compilerWritesRawFileNamedByPatternUnlessPathNeedsExplicitRule() {
		// A source outside the build folder gets generic commands built on make's $(<F), with its
		// .d file under its own relative folder, src/main.d.
		IManagedDependencyCommands generic = (IManagedDependencyCommands) generator.getDependencySourceInfo(new Path("src/main.c"), null, null, COMPILER, new Path("Debug"));
		assertTrue(generic.areCommandsGeneric());
		assertArrayEquals(new IPath[] { new Path("src/main.d") }, generic.getDependencyFiles());
		assertEquals("--preproc_dependency=\"src/$(basename $(<F)).d_raw\"", generic.getDependencyCommandOptions()[1]);

		// Debug/my gen/x.c lies under the build folder Debug and contains a space; its commands
		// are not generic and name the file literally, relative to Debug, as my gen/x.d and my
		// gen/x.d_raw.
		IManagedDependencyCommands generated = (IManagedDependencyCommands) generator.getDependencySourceInfo(new Path("Debug/my gen/x.c"), null, null, COMPILER, new Path("Debug"));
		assertFalse(generated.areCommandsGeneric());
		assertArrayEquals(new IPath[] { new Path("my gen/x.d") }, generated.getDependencyFiles());
		assertEquals("--preproc_dependency=\"my gen/x.d_raw\"", generated.getDependencyCommandOptions()[1]);
	}
}
