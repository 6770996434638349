/*
 * Stand-in for CCS's SystemSetupEditor (com.ti.ccs.targetdb): only the members com.ti.ccs.project calls.
 * A target configuration (.ccxml) of the stand-in names its connection and its device or board by href:
 *   <configurations id="configurations_0"> <configuration id="">
 *     <instance href="connections/X.xml" id=""/>
 *     <connection id=""> <platform id="platform_0"> <instance href="devices/Y.xml" id=""/> </platform> </connection>
 *   </configuration> </configurations>
 */
package com.ti.ccs.targetdb;

import com.ti.ccs.targetdb.SystemSetupWriter.SetupItem;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SystemSetupEditor {

	private Document document;

	public void load(InputStream is, String fileName) throws HardwareDbException {
		load(is, fileName, true);
	}

	/** The stand-in's configurations are small: it reads the whole file whether or not it is asked to load it fully. */
	public void load(InputStream is, String fileName, boolean fully) throws HardwareDbException {
		document = SystemSetupReader.parse(is, fileName);
		removeBlankText(document.getDocumentElement()); // getXmlText indents anew
	}

	private static void removeBlankText(Node node) {
		for (Node child = node.getFirstChild(); child != null; ) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank())
				node.removeChild(child);
			else
				removeBlankText(child);
			child = next;
		}
	}

	/** @return the connection the configuration names, or null if it names none the target database knows */
	public SetupItem getConnection_fast() {
		Element instance = getConnectionInstance();
		if (instance == null)
			return null;
		return SystemSetupWriter.getInstance().findConnection(instance.getAttribute("href")); //$NON-NLS-1$
	}

	public void setConnection(SetupItem connection) {
		Element configuration = first(document.getDocumentElement(), "configuration"); //$NON-NLS-1$
		if (configuration == null) {
			configuration = document.createElement("configuration"); //$NON-NLS-1$
			document.getDocumentElement().appendChild(configuration);
		}
		Element instance = getConnectionInstance();
		if (instance == null) {
			instance = document.createElement("instance"); //$NON-NLS-1$
			configuration.insertBefore(instance, configuration.getFirstChild());
		}
		instance.setAttribute("href", SystemSetupWriter.getInstance().toHref(connection)); //$NON-NLS-1$
		instance.setAttribute("id", connection.name); //$NON-NLS-1$
		configuration.setAttribute("id", connection.name + "_0"); //$NON-NLS-1$ //$NON-NLS-2$
		Element connectionElement = first(configuration, "connection"); //$NON-NLS-1$
		if (connectionElement != null)
			connectionElement.setAttribute("id", connection.name); //$NON-NLS-1$
	}

	public String getXmlText() throws HardwareDbException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception x) {
			throw new HardwareDbException("Cannot write the target configuration: " + x.getMessage(), x); //$NON-NLS-1$
		}
	}

	/** A new configuration of a connection and a device or board. */
	static SystemSetupEditor create(SetupItem connection, SetupItem deviceOrBoard) throws HardwareDbException {
		SystemSetupEditor editor = new SystemSetupEditor();
		try {
			editor.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception x) {
			throw new HardwareDbException(x.getMessage(), x);
		}
		Element configurations = editor.document.createElement("configurations"); //$NON-NLS-1$
		configurations.setAttribute("id", "configurations_0"); //$NON-NLS-1$ //$NON-NLS-2$
		editor.document.appendChild(configurations);
		Element configuration = editor.document.createElement("configuration"); //$NON-NLS-1$
		configurations.appendChild(configuration);
		Element connectionElement = editor.document.createElement("connection"); //$NON-NLS-1$
		configuration.appendChild(connectionElement);
		Element platform = editor.document.createElement("platform"); //$NON-NLS-1$
		platform.setAttribute("id", "platform_0"); //$NON-NLS-1$ //$NON-NLS-2$
		connectionElement.appendChild(platform);
		Element instance = editor.document.createElement("instance"); //$NON-NLS-1$
		instance.setAttribute("href", SystemSetupWriter.getInstance().toHref(deviceOrBoard)); //$NON-NLS-1$
		instance.setAttribute("id", deviceOrBoard.name); //$NON-NLS-1$
		platform.appendChild(instance);
		editor.setConnection(connection);
		return editor;
	}

	private Element getConnectionInstance() {
		Element configuration = first(document.getDocumentElement(), "configuration"); //$NON-NLS-1$
		return configuration != null ? first(configuration, "instance") : null; //$NON-NLS-1$
	}

	private static Element first(Element parent, String tagName) {
		List<Element> children = SystemSetupReader.children(parent, tagName);
		return children.isEmpty() ? null : children.get(0);
	}
}
