/* Part of the stand-in for CCS's target database (com.ti.ccs.targetdb): a parsed device, board or connection file. */
package com.ti.ccs.targetdb;

import com.ti.ccs.targetdb.SystemSetupReader.Cpu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

class FlatSystemSetupFile implements IFlatSystemSetupFile {

	final String fileName;
	final Element root;
	private final List<Cpu> cpus = new ArrayList<Cpu>();
	private final Map<String, String> properties;
	final List<FlatSystemSetupFile> includedFiles = new ArrayList<FlatSystemSetupFile>();

	FlatSystemSetupFile(String fileName) throws HardwareDbException {
		this.fileName = fileName;
		this.root = SystemSetupReader.parse(new File(fileName));
		for (Element cpu : SystemSetupReader.children(root, "cpu")) //$NON-NLS-1$
			cpus.add(SystemSetupReader.readCpu(cpu));
		this.properties = SystemSetupReader.readProperties(root);
	}

	/** The display name: the <code>name</code> attribute, else the <code>id</code>, else the file's base name. */
	String getItemName() {
		if (SystemSetupReader.attribute(root, "name") != null) //$NON-NLS-1$
			return SystemSetupReader.attribute(root, "name"); //$NON-NLS-1$
		if (getUniqueId() != null)
			return getUniqueId();
		return new File(fileName).getName().replaceFirst("\\.[^.]*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean doesDeviceHaveProcessorsTag() {
		return !SystemSetupReader.children(root, "processors").isEmpty(); //$NON-NLS-1$
	}

	public String getPartNumber() {
		String partNumber = SystemSetupReader.attribute(root, "partnum"); //$NON-NLS-1$
		if (partNumber == null && !includedFiles.isEmpty())
			return includedFiles.get(0).getPartNumber();
		return partNumber;
	}

	public String getUniqueId() {
		return SystemSetupReader.attribute(root, "id"); //$NON-NLS-1$
	}

	public boolean isBoard() {
		return "board".equals(root.getTagName()); //$NON-NLS-1$
	}

	public List<String> getIncludedDeviceFileNames() {
		List<String> names = new ArrayList<String>();
		for (FlatSystemSetupFile includedFile : includedFiles)
			names.add(includedFile.fileName);
		return names;
	}

	public Map<String, String> getBoardProperties() {
		return isBoard() ? properties : Collections.<String, String>emptyMap();
	}

	public Map<String, String> getDeviceProperties(String deviceFileName) {
		FlatSystemSetupFile file = find(SystemSetupWriter.getInstance().normalize(deviceFileName));
		return file != null ? file.properties : Collections.<String, String>emptyMap();
	}

	public Map<String, String> getCpuProperties(Cpu cpu) {
		return cpu.properties;
	}

	public ArrayList<Cpu> getListofCpus(String deviceFileName, boolean withIncludedDevices) {
		ArrayList<Cpu> list = new ArrayList<Cpu>();
		FlatSystemSetupFile file = find(SystemSetupWriter.getInstance().normalize(deviceFileName));
		if (file != null)
			file.collectCpus(list, withIncludedDevices);
		return list;
	}

	private void collectCpus(List<Cpu> list, boolean withIncludedDevices) {
		list.addAll(cpus);
		if (withIncludedDevices) {
			for (FlatSystemSetupFile includedFile : includedFiles)
				includedFile.collectCpus(list, true);
		}
	}

	/** This file or the included file of that name. */
	private FlatSystemSetupFile find(String normalizedFileName) {
		if (fileName.equals(normalizedFileName))
			return this;
		for (FlatSystemSetupFile includedFile : includedFiles) {
			FlatSystemSetupFile file = includedFile.find(normalizedFileName);
			if (file != null)
				return file;
		}
		return null;
	}
}
