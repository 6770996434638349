/*
 * Before each test, the @Before method builds a fresh input tree: one device, a product with an
 * include folder, a compiler, a boot.c under the compiler and a main.c for the spec. It then runs
 * initialize to discover both the tools and the products. The tests import the same .projectspec
 * through importSpec, changing only its compiler options, then drive projectBuild or projectModify
 * and check .project, .cproject, the generated makefile or the console output. The install, in and
 * cgt fields are set by that method and read by every test and by read.
 */
package com.ti.ccs.project.variables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs the applications of the built install (target/install) on a compiler stand-in and a product they discovered: CCS path
 * variables in a linked file, dynamic variables in build options, and the export and import of build variables.
 */
public class VariablesIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set anew before each test, since the rule gives every test its own temporary folder.
	 */
	private InstallRun install;
	private Path in, cgt;

	/**
	 * Runs after the rule has made the temporary folder, so every test starts from an empty
	 * workspace and a fresh discovery.
	 */
	@Before
	public void makeInputAndDiscover() throws Exception {
		install = new InstallRun(tmp);
		in = install.in;
		install.write("targetdb/devices/MSP430G2553.xml", "<device id='MSP430G2553' name='MSP430G2553' partnum='MSP430G2553'><cpu id='C' isa='MSP430'/></device>");
		install.write("targetdb/timestamp", "");
		// The id com.example.mysdk is the one that the spec's products attribute and the
		// ccs_product_root variable name.
		install.write("products/mysdk_1_00/package.tirex.json", "{\"id\":\"com.example.mysdk\",\"name\":\"My SDK\",\"version\":\"1.0.0\",\"type\":\"software\"}");
		// An empty header is enough to create the include folder that ccs_find_file's inc* pattern
		// has to match.
		install.write("products/mysdk_1_00/include/sdk.h", "");
		// its extension descriptor repeats a key of the core descriptor
		install.write("products/mysdk_1_00/package.ccs.json", "{\"name\":\"My SDK\"}");
		// The test relies on the folder two levels above the returned path being the compiler root
		// that boot.c is written under, since it later expects cgt/src/boot.c in the build output.
		cgt = install.compiler("tools/ti-cgt-msp430_21.6.1.LTS").getParent().getParent();
		install.write("tools/ti-cgt-msp430_21.6.1.LTS/src/boot.c", "int boot(void) { return 2; }\n");
		install.write("spec/main.c", "int main(void) { return 0; }\n");
		// Initialize is given both discovery paths; without the products one, the product root of
		// com.example.mysdk would not resolve.
		assertEquals(install.output, 0, install.run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString(),
				"-ccs.productDiscoveryPath", in.resolve("products").toString()));
	}

	/* a .projectspec with a file linked through CG_TOOL_ROOT and project build variables */
	private void importSpec(String compilerOptions) throws Exception {
		// The options go inside a single-quoted XML attribute, so they must not contain a single
		// quote; callers quote paths with double quotes instead.
		install.write("spec/vp.projectspec", "<projectSpec><project name='vp' device='MSP430G2553' cgtVersion='21.6.1.LTS' outputType='executable'"
				+ " toolChain='TI' products='com.example.mysdk' compilerBuildOptions='" + compilerOptions + "'>"
				+ "<buildVariable name='MY_INC' value='/opt/my/inc' type='dir' scope='project'/>"
				+ "<buildVariable name='GREETING' value='hello' type='string' scope='project'/>"
				+ "<file path='main.c' action='copy'/><file path='CG_TOOL_ROOT/src/boot.c' action='link'/></project></projectSpec>");
		// The project spec names the project vp, so it lands in ws/vp, where the tests read it.
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectImport", "-ccs.location", in.resolve("spec/vp.projectspec").toString()));
	}

	@Test
	public void linkedFileThroughCgToolRootBuildsFromTheCompilersFolder() throws Exception {
		importSpec("");
		assertTrue(read("ws/vp/.project"), read("ws/vp/.project").contains("<locationURI>CG_TOOL_ROOT/src/boot.c</locationURI>"));
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "vp", "-ccs.buildType", "full"));
		// The linked file is compiled from the compiler's folder itself and is not copied into the
		// project.
		assertTrue(install.output, install.output.contains("Building file: \"" + cgt.resolve("src/boot.c") + "\""));
		assertTrue(install.output, install.output.contains(" \"" + cgt.resolve("src/boot.c") + "\"\n"));
		// The linked source yields ./boot.obj in the build folder, listed before ./main.obj on the
		// link line.
		assertTrue(install.output, install.output.contains(" -z --xml_link_info=vp_linkInfo.xml -o\"vp.out\" \"./boot.obj\" \"./main.obj\""));
	}

	@Test
	public void dynamicVariablesInBuildOptionsResolveInTheMakefile() throws Exception {
		// Worked case: with sdk being in/products/mysdk_1_00, the four options resolve to
		// sdk/include, /opt/my/inc, sdk/include found by the glob, and "/include" for the product
		// that was never discovered.
		importSpec("--include_path=\"${ccs_product_root:com.example.mysdk}/include\" --include_path=${build_var:MY_INC}"
				+ " --include_path=${ccs_find_file:" + in + "/products/mysdk_*/inc*} --include_path=\"${ccs_product_root:com.example.nosuch}/include\"");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectBuild", "-ccs.projects", "vp", "-ccs.buildType", "full"));
		String sdk = in.resolve("products/mysdk_1_00").toString();
		// a product id that was not discovered resolves to an empty root
		assertTrue(read("ws/vp/Debug/subdir_rules.mk"), read("ws/vp/Debug/subdir_rules.mk").contains(" --include_path=\"" + sdk + "/include\""
				+ " --include_path=/opt/my/inc --include_path=" + sdk + "/include --include_path=\"/include\" "));
	}

	@Test
	public void buildVariablesExportAndImportIntoAnotherProject() throws Exception {
		importSpec("");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "vp", "-ccs.exportVariables", in.resolve("vars.txt").toString()));
		// The export lists GREETING before MY_INC, although the spec declares MY_INC first, and
		// adds a scope header line.
		assertEquals("# Generated for variable scope: Project vp\n\n[string] GREETING = hello\n[dir] MY_INC = /opt/my/inc\n", read("vars.txt"));

		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectCreate", "-ccs.name", "p2", "-ccs.device", "MSP430G2553",
				"-ccs.outputType", "executable", "-ccs.toolChain", "TI", "-ccs.cgtVersion", "21.6.1.LTS"));
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "p2", "-ccs.importVariables", in.resolve("vars.txt").toString()));
		String cproject = read("ws/p2/.cproject");
		// Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
		// the number of matches; two matches give three pieces. Type 5 is how a dir variable is
		// stored.
		assertEquals(cproject, 2, cproject.split("<variable name=\"MY_INC\" type=\"5\" value=\"/opt/my/inc\"/>", -1).length - 1);
		// A dir variable is also added to .project as a path variable with a file: URI.
		assertTrue(read("ws/p2/.project"), read("ws/p2/.project").contains("<name>MY_INC</name>\n\t\t\t<value>file:/opt/my/inc</value>"));

		// into one configuration, through its read-only description; a defined variable stays, a bad path-variable name is refused,
		// $(name) references become ${name}
		install.write("cfgvars.txt", "[stringList] LIST = a || b\n[string] GREETING = changed\n[dir] 1BAD = x\n[string] PF = C:/P (x86)/$(GREETING)\n");
		assertEquals(install.output, 0, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "p2", "-ccs.configuration", "Release",
				"-ccs.importVariables", in.resolve("cfgvars.txt").toString()));
		// The bad name only warns; the run still exits 0 and the other variables are imported.
		assertTrue(install.output, install.output.contains("!WARNING: Invalid variable name: 1BAD"));
		cproject = read("ws/p2/.cproject");
		// Everything from the Release configuration onward; the part before it is checked
		// separately below.
		String release = cproject.substring(cproject.indexOf("name=\"Release\""));
		assertTrue(release, release.contains("<variable name=\"LIST\" type=\"2\">\n            <value value=\"a\"/>\n            <value value=\"b\"/>"));
		// Type 1 is a string; the $(GREETING) reference is rewritten as ${GREETING} and not
		// expanded.
		assertTrue(release, release.contains("<variable name=\"PF\" type=\"1\" value=\"C:/P (x86)/${GREETING}\"/>"));
		assertFalse(cproject.substring(0, cproject.indexOf("name=\"Release\"")).contains("LIST"));
		// GREETING keeps its value hello, and the refused 1BAD appears nowhere.
		assertFalse(cproject.contains("changed") || cproject.contains("1BAD"));

		// The exit code is asserted without the output as a message; the error text is checked on
		// the next line.
		assertEquals(1, install.run("com.ti.ccs.apps.projectModify", "-ccs.projects", "p2", "-ccs.configuration", "Nope", "-ccs.exportVariables", "x.txt"));
		assertTrue(install.output, install.output.contains("!ERROR: Project 'p2' has no configuration 'Nope'"));
	}

	/**
	 * Paths are relative to the input folder, which holds ws and every file the tests write.
	 */
	private String read(String file) throws IOException {
		return Files.readString(in.resolve(file));
	}
}
