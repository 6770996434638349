/*
 * Stand-in for CCS's codegen tool factory of the TI Clang tool chain (TICLANG): its tool type finds a compiler by its
 * bin/<ISA family's TICLANG name of "clang"> (e.g. bin/tiarmclang) and takes its version from `--version`
 * ("TI Arm Clang Compiler 3.2.0.LTS"); definitions and descriptors are the plug-in's own.
 */
package com.ti.ccstudio.buildDefinitions.ticlang;

import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.tools.ACodegenToolFactory;
import com.ti.ccs.project.tools.CodegenToolDefinition;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolType;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class TIClangToolFactory extends ACodegenToolFactory {

	public static class TIClangToolType extends CodegenToolType {

		public TIClangToolType(ISAFamily isaFamily) {
			super("com.ti.ccstudio." + isaFamily.getId() + ".TICLANG", isaFamily.getName() + " TI Clang", isaFamily, ToolChain.TICLANG, //$NON-NLS-1$ //$NON-NLS-2$
					isaFamily.getId() + "_CLANG_CG_ROOT"); //$NON-NLS-1$
		}

		@Override
		public ToolProperties readToolProperties(File toolDirectory) {
			for (Version versionBoundary : isaFamily.getBuildToolVersionBoundaries(toolChain)) {
				// the boundaries are parsed without a tool chain; the name is the TICLANG one
				Version boundary = Version.parse(Version.composeParseableString(versionBoundary.toString(), toolChain, null));
				File tool = findToolExecutable(toolDirectory, boundary, "clang"); //$NON-NLS-1$
				if (tool == null) {
					continue;
				}
				try {
					String output = readAllOutput(Runtime.getRuntime().exec(new String[] { tool.getAbsolutePath(), "--version" })); //$NON-NLS-1$
					for (String word : output.split("\\s+")) { //$NON-NLS-1$
						if (word.matches("\\d+\\.\\d+\\.\\d+.*")) { //$NON-NLS-1$
							ToolProperties toolProperties = new ToolProperties(word, TIClangToolType.class);
							toolProperties.set("isaFamily", isaFamily.getId()); //$NON-NLS-1$
							return toolProperties;
						}
					}
				} catch (Exception x) {
					// not a compiler
				}
			}
			return null;
		}

		@Override
		public Version testForRecognizedToolVersion(ToolProperties toolProperties) {
			if (!toolProperties.wasCreatedBy(TIClangToolType.class) || !isaFamily.getId().equals(toolProperties.get("isaFamily"))) { //$NON-NLS-1$
				return null;
			}
			return Version.parse(Version.composeParseableString(toolProperties.version, ToolChain.TICLANG, null));
		}
	}

	@Override
	protected Bundle getHostBundle() {
		return Platform.getBundle("com.ti.ccstudio.buildDefinitions.ticlang"); //$NON-NLS-1$
	}

	@Override
	public CodegenToolType createToolType(ISAFamily isaFamily, ToolChain toolChain) {
		return new TIClangToolType(isaFamily);
	}

	@Override
	public CodegenToolDefinition createToolDefinition(Version version, CodegenToolType type) {
		return null;
	}

	@Override
	public CodegenToolDescriptor createToolDescriptor(Version descriptorVersion, IPath location, CodegenToolDefinition definition) {
		return null;
	}
}
