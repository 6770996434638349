/* Stand-in for CCS's SystemSetupReader (com.ti.ccs.targetdb): its Cpu type, and the reading of the stand-in's XML files. */
package com.ti.ccs.targetdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemSetupReader {

	/** A CPU of a device: <code>&lt;cpu id="" name="" isa=""&gt;</code> with <code>&lt;property&gt;</code> children. */
	public static class Cpu {
		public String isa;
		private final String id;
		String name;
		Map<String, String> properties = Collections.emptyMap();

		public Cpu(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	static Document parse(InputStream is, String fileName) throws HardwareDbException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is, fileName);
		} catch (Exception x) {
			throw new HardwareDbException("Cannot read " + fileName + ": " + x.getMessage(), x); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	static Element parse(File file) throws HardwareDbException {
		try (InputStream is = new FileInputStream(file)) {
			return parse(is, file.getPath()).getDocumentElement();
		} catch (IOException x) {
			throw new HardwareDbException("Cannot read " + file + ": " + x.getMessage(), x); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The value of an attribute, or null when it is absent or empty. */
	static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	static List<Element> children(Element parent, String tagName) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tagName))
				children.add((Element) n);
		}
		return children;
	}

	/** The <code>&lt;property id="" Value=""/&gt;</code> children of an element. */
	static Map<String, String> readProperties(Element parent) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (Element property : children(parent, "property")) //$NON-NLS-1$
			properties.put(property.getAttribute("id"), property.getAttribute("Value")); //$NON-NLS-1$ //$NON-NLS-2$
		return Collections.unmodifiableMap(properties);
	}

	static Cpu readCpu(Element element) {
		Cpu cpu = new Cpu(attribute(element, "id")); //$NON-NLS-1$
		cpu.isa = attribute(element, "isa"); //$NON-NLS-1$
		cpu.name = attribute(element, "name") != null ? attribute(element, "name") : cpu.getId(); //$NON-NLS-1$ //$NON-NLS-2$
		cpu.properties = readProperties(element);
		return cpu;
	}
}
