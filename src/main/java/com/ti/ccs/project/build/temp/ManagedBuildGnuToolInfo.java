package com.ti.ccs.project.build.temp;

import java.util.Vector;

import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * What the makefile generator works out for a tool of the configuration that the top makefile
 * invokes: its command inputs (the build variables of its inputs, such as $(OBJS)), its
 * dependencies and its outputs.
 */
public class ManagedBuildGnuToolInfo {
	final ITool tool;
	final Vector<String> commandInputs = new Vector<String>();
	final Vector<String> commandDependencies = new Vector<String>();
	final Vector<String> commandOutputs = new Vector<String>();

	ManagedBuildGnuToolInfo(ITool tool) {
		this.tool = tool;
	}

	public Vector<String> getCommandInputs() {
		return commandInputs;
	}
}
