/*
 * Each run gets a fresh folder from the rule. The one test fills an input tree with one device and
 * one compiler, then runs initialize to discover that compiler. It then calls create once per
 * template and checks the file each one puts in its project folder under ws. create reads the
 * install field, so it works only after the test has set it.
 */
package com.ti.ccs.project.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccs.project.InstallRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Creates projects from the plug-in's own templates with the projectCreate application of the built install (target/install);
 * a template id that does not exist is an error.
 */
public class ProjectTemplatesIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared between the test and create; it stays null until the test assigns it, so calling
	 * create earlier fails with a NullPointerException.
	 */
	private InstallRun install;

	@Test
	public void createFromTemplatesAndBuild() throws Exception {
		install = new InstallRun(tmp);
		Path in = install.in;
		install.write("targetdb/devices/MSP430G2231.xml", "<device id='MSP430G2231' name='MSP430G2231' partnum='MSP430G2231'><cpu id='C' isa='MSP430'/></device>");
		install.write("targetdb/timestamp", "");
		install.compiler("tools/ti-cgt-msp430_21.6.1.LTS");
		assertEquals(install.output, 0, install.run("com.ti.common.core.initialize", "-ccs.toolDiscoveryPath", in.resolve("tools").toString()));

		assertEquals(install.output, 0, create("hello", "com.ti.ccs.project.emptyProjectWithMainTemplate"));
		assertTrue(Files.readString(in.resolve("ws/hello/main.c")).contains("int main(void)"));

		// the assembly-only project takes its file from the assembly-only fragment
		assertEquals(install.output, 0, create("asm", "com.ti.ccs.project.templates.emptyAssemblyOnly"));
		// Only the file's existence is checked here, not its content, unlike main.c above.
		assertTrue(Files.isRegularFile(in.resolve("ws/asm/main.asm")));

		assertEquals(install.output, 1, create("none", "com.ti.ccs.project.noSuchTemplate"));
		assertTrue(install.output, install.output.contains("!ERROR: Project template 'com.ti.ccs.project.noSuchTemplate' was not found or does not apply."));
		// The failed create must leave no project folder behind in the workspace.
		assertTrue(Files.notExists(in.resolve("ws/none")));
	}

	/**
	 * Every project gets MSP430G2231, the only device written into targetdb; the exit code is
	 * returned for the caller to assert.
	 */
	private int create(String name, String template) throws Exception {
		return install.run("com.ti.ccs.apps.projectCreate", "-ccs.name", name, "-ccs.device", "MSP430G2231", "-ccs.template", template);
	}
}
