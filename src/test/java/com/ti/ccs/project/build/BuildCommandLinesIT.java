/*
 * @Before gives each test a fresh InstallRun whose msp430 call sets up the device and compiler and
 * runs initialize, leaving cl430's path in cl; create wraps projectCreate, and read loads files
 * under in, where the workspace is ws.
 */
package com.ti.ccs.project.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Creates an MSP430 project with the projectCreate application of the built install (target/install), adds sources, builds
 * it with the projectBuild application, and checks the compiler and linker command lines the plug-in's generators wrote
 * into the makefiles, and the response files they use when a line is too long for the shell.
 */
public class BuildCommandLinesIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallRun install;
	private Path in, cl;

	@Before
	public void makeInputAndDiscoverCompiler() throws Exception {
		install = new InstallRun(tmp);
		in = install.in;
		cl = install.msp430();
	}

	@Test
	public void buildWritesCompilerAndLinkerCommandLines() throws Exception {
		Path inc = in.resolve("inc");
		assertEquals(install.output, 0, create("hello", "--include_path=" + inc));
		// x.h lies outside the project and can be found only through the given include path, while
		// hello.h sits in the project root.
		install.write("inc/x.h", "#define X 1\n");
		install.write("ws/hello/hello.h", "#define HELLO 0\n");
		install.write("ws/hello/main.c", "#include \"hello.h\"\n#include <x.h>\nint main(void) { return HELLO + X; }\n");
		install.write("ws/hello/util.c", "int f(void) { return 1; }\n");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "hello", "-ccs.buildType", "full"));

		// The compiler's include folder comes from cl: the parent of
		// tools/ti-cgt-msp430_21.6.1.LTS/bin/cl430 is bin, whose sibling is
		// tools/ti-cgt-msp430_21.6.1.LTS/include.
		String rules = read("ws/hello/Debug/subdir_rules.mk");
		// the project's own include paths (${PROJECT_ROOT}, ${CG_TOOL_ROOT}/include) are around the ones given
		assertTrue(rules, rules.contains("\n\t" + cl + " --include_path=" + in.resolve("ws/hello") + " --include_path=" + inc
				+ " --include_path=" + cl.getParent().resolveSibling("include") + " --preproc_with_compile --preproc_dependency=\"$(basename $(<F)).d_raw\" \"$(shell echo $<)\"\n"));
		String makefile = read("ws/hello/Debug/makefile");
		// The Java text "\\\n" is a backslash then a newline, a make line continuation, so the
		// objects appear one per line, main then util.
		assertTrue(makefile, makefile.contains("ORDERED_OBJS += \\\n\"./main.obj\" \\\n\"./util.obj\" \\\n"));
		assertTrue(makefile, makefile.contains("\n\t" + cl + " -z --xml_link_info=hello_linkInfo.xml -o\"hello.out\" $(ORDERED_OBJS)\n"));

		assertTrue(install.output, install.output.contains(cl + " -z --xml_link_info=hello_linkInfo.xml -o\"hello.out\" \"./main.obj\" \"./util.obj\""));
		// hello.out holds what the copied cl430 printed for its link: its name, its version and
		// the objects in the order it received them.
		assertEquals("cl430 21.6.1.LTS linked:\n./main.obj\n./util.obj\n", read("ws/hello/Debug/hello.out"));
		// main.d keeps the project header relative to the build folder, as ../hello.h, and the
		// outside header as an absolute path.
		String dependencies = read("ws/hello/Debug/main.d");
		assertTrue(dependencies, dependencies.startsWith("# FIXED") && dependencies.contains("main.obj: ../hello.h")
				&& dependencies.contains("main.obj: " + inc.resolve("x.h")));
	}

	@Test
	public void tooLongLinesGoThroughResponseFiles() throws Exception {
		// 600 long include paths make the compiler line, 70 objects in a deep folder the linker line, longer than 131071
		List<String> args = new ArrayList<String>();
		// Each path is 228 characters plus the length of in ("--include_path=" 15, "/include_" 9,
		// three digits, "_", 200 i's), and 600 × 228 = 136800 is already above 131071.
		for (int i = 0; i < 600; i++)
			args.add(String.format("--include_path=%s/include_%03d_%s", in, i, "i".repeat(200)));
		assertEquals(install.output, 0, create("big", args.toArray(new String[args.size()])));
		StringBuilder dir = new StringBuilder();
		// Each folder name is "folderN_" plus 240 x's, 248 characters, so the eight names joined
		// by seven slashes make a 1991-character path that each of the 70 object names repeats.
		for (int i = 0; i < 8; i++)
			dir.append(i == 0 ? "" : "/").append("folder").append(i).append("_").append("x".repeat(240));
		for (int i = 1; i <= 70; i++)
			install.write("ws/big/" + dir + "/source_" + i + ".c", "int f" + i + "(void) { return " + i + "; }\n");
		install.write("ws/big/main.c", "int main(void) { return 0; }\n");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "big", "-ccs.buildType", "full"));

		// $(<F) is make's file part of the first prerequisite and basename drops its extension, so
		// source_1.c gets source_1_ccsCompiler.opt in the same folder.
		String compilerOpt = dir + "/$(basename $(<F))_ccsCompiler.opt";
		String rules = read("ws/big/Debug/" + dir + "/subdir_rules.mk");
		// $(file >...) writes the options into that file instead of onto the shell line, project
		// root first; the source is then appended with >> and cl430 reads the whole file through
		// -@.
		assertTrue(rules, rules.contains("\n\t$(file >" + compilerOpt + ",--include_path=" + in.resolve("ws/big") + " " + args.get(0) + " "));
		assertTrue(rules, rules.contains("$(file >>" + compilerOpt + ",\"$(shell echo $<)\")" + cl + " -@\"" + compilerOpt + "\"\n"));
		String opt = read("ws/big/Debug/" + dir + "/source_1_ccsCompiler.opt");
		assertTrue(opt.startsWith("--include_path=" + in.resolve("ws/big") + " " + String.join(" ", args)
				+ " --include_path=" + cl.getParent().resolveSibling("include") + " --preproc_with_compile --preproc_dependency=\"" + dir + "/source_1.d_raw\" --obj_directory=\"" + dir + "\""));
		assertTrue(opt.endsWith("\n\"../" + dir + "/source_1.c\"\n"));

		String makefile = read("ws/big/Debug/makefile");
		// The options and the object list kept in ccsObjs.opt are joined into ccsLinker.opt, while
		// -o stays on the shell line.
		assertTrue(makefile, makefile.contains("\n\t$(file >ccsLinker.opt,-z --xml_link_info=big_linkInfo.xml)$(file >>ccsLinker.opt,$(file <ccsObjs.opt))" + cl + " -@\"ccsLinker.opt\" -o\"big.out\"\n"));
		assertEquals("-z --xml_link_info=big_linkInfo.xml\n" + read("ws/big/Debug/ccsObjs.opt"), read("ws/big/Debug/ccsLinker.opt"));
		String exe = read("ws/big/Debug/big.out");
		assertTrue(exe.contains("\n./main.obj\n") && exe.contains("\n./" + dir + "/source_70.obj\n"));
	}

	private int create(String name, String... compilerOptions) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-ccs.name", name, "-ccs.device", "MSP430G2553", "-ccs.outputType", "executable",
				"-ccs.toolChain", "TI", "-ccs.cgtVersion", "21.6.1.LTS", "-ccs.setCompilerOptions"));
		args.addAll(Arrays.asList(compilerOptions));
		return install.run("com.ti.ccs.apps.projectCreate", args.toArray(new String[args.size()]));
	}

	private String read(String file) throws IOException {
		return Files.readString(in.resolve(file));
	}
}
