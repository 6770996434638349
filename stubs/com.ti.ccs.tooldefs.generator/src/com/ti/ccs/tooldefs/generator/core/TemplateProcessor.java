/*
 * Stand-in for CCS's TemplateProcessor (com.ti.ccs.tooldefs.generator.core): only the members com.ti.ccs.project calls.
 * It copies a template of <bundle root>/templates/ to an output file, replacing ${isaFamily.id}, ${isaFamily.name},
 * ${isaFamily.buildToolFamilyName} and ${version}.
 */
package com.ti.ccs.tooldefs.generator.core;

import com.ti.ccs.tooldefs.generator.ToolDefinitionsGenerator.ISAFamilyDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TemplateProcessor {

	private final File bundleRoot;
	private final ISAFamilyDescriptor family;
	private final String version;

	public TemplateProcessor(File bundleRoot, ISAFamilyDescriptor family, String version) {
		this.bundleRoot = bundleRoot;
		this.family = family;
		this.version = version;
	}

	/** @param templatePath the template's path relative to the templates/ folder of the bundle root */
	public void run(String templatePath, File outputFile) throws IOException {
		String text = new String(Files.readAllBytes(new File(new File(bundleRoot, "templates"), templatePath).toPath()), StandardCharsets.UTF_8); //$NON-NLS-1$
		text = text.replace("${isaFamily.id}", escape(family.id)) //$NON-NLS-1$
				.replace("${isaFamily.name}", escape(family.name)) //$NON-NLS-1$
				.replace("${isaFamily.buildToolFamilyName}", escape(family.buildToolFamilyName)) //$NON-NLS-1$
				.replace("${version}", escape(version != null ? version : "")); //$NON-NLS-1$ //$NON-NLS-2$
		outputFile.getParentFile().mkdirs();
		Files.write(outputFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A text made safe for an XML attribute. */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
