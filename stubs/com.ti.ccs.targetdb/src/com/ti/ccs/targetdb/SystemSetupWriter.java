/*
 * Stand-in for CCS's SystemSetupWriter (com.ti.ccs.targetdb): only the members com.ti.ccs.project calls.
 *
 * It reads a target database folder (system property com.ti.ccs.targetdb.dir, else <CCS base>/common/targetdb)
 * in a plain XML form of the stand-in's own:
 *   devices/*.xml      <device id="" name="" partnum=""> <property id="" Value=""/>* <cpu id="" name="" isa=""> <property/>* </cpu>* </device>
 *   boards/*.xml       <board id="" name="" [partnum=""]> <property/>* <include href="devices/X.xml"/>* </board>
 *   connections/*.xml  <connection id="" name="" [isa="regex of the CPU ISAs it supports"]/>
 *   timestamp          touched when the database changes
 * Hrefs are relative to the database folder. A file with a <processors> child is skipped by its caller.
 */
package com.ti.ccs.targetdb;

import com.ti.ccs.core.PathManager;
import com.ti.ccs.targetdb.SystemSetupReader.Cpu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SystemSetupWriter {

	public static final String PROP__TARGETDB_DIR = "com.ti.ccs.targetdb.dir"; //$NON-NLS-1$

	/** A device, board or connection file of the target database; one instance a file. */
	public static class SetupItem {
		public final String fileName;
		public final String name;

		SetupItem(String fileName, String name) {
			this.fileName = fileName;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** The items of one folder of the target database. */
	public static class SetupItemList {
		private final Map<String, SetupItem> items = new LinkedHashMap<String, SetupItem>();

		public List<SetupItem> getComponents() {
			return new ArrayList<SetupItem>(items.values());
		}
	}

	private static SystemSetupWriter instance;

	private final File targetDbDirectory;
	private final Map<String, FlatSystemSetupFile> flatFiles = new HashMap<String, FlatSystemSetupFile>();
	private SetupItemList devices, boards, connections;

	public static synchronized SystemSetupWriter getInstance() {
		if (instance == null)
			instance = new SystemSetupWriter();
		return instance;
	}

	private SystemSetupWriter() {
		String location = System.getProperty(PROP__TARGETDB_DIR);
		if (location != null)
			targetDbDirectory = new File(location).getAbsoluteFile();
		else
			targetDbDirectory = PathManager.INSTANCE.getCCSBaseDir().append("common/targetdb").toFile().getAbsoluteFile(); //$NON-NLS-1$
	}

	public File getTargetDbDirectory() {
		return targetDbDirectory;
	}

	public synchronized SetupItemList getListOfDevices() {
		if (devices == null)
			devices = list("devices"); //$NON-NLS-1$
		return devices;
	}

	public synchronized SetupItemList getListOfBoards() {
		if (boards == null)
			boards = list("boards"); //$NON-NLS-1$
		return boards;
	}

	private synchronized SetupItemList getListOfConnections() {
		if (connections == null)
			connections = list("connections"); //$NON-NLS-1$
		return connections;
	}

	private SetupItemList list(String folderName) {
		SetupItemList list = new SetupItemList();
		File[] files = new File(targetDbDirectory, folderName).listFiles((dir, name) -> name.endsWith(".xml")); //$NON-NLS-1$
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File file : files) {
			String fileName = normalize(file.getPath());
			String name;
			try {
				name = open(fileName).getItemName();
			} catch (HardwareDbException x) {
				name = file.getName(); // listed all the same; opening it reports the error
			}
			list.items.put(fileName, new SetupItem(fileName, name));
		}
		return list;
	}

	/** The absolute, normalized form of a file name; relative names are taken from the database folder. */
	String normalize(String fileName) {
		if (fileName == null)
			return null;
		File file = new File(fileName);
		if (!file.isAbsolute())
			file = new File(targetDbDirectory, fileName);
		return file.toPath().normalize().toString();
	}

	/** The name of a file relative to the database folder, with '/' separators (absolute if it lies elsewhere). */
	String toHref(SetupItem item) {
		String dir = targetDbDirectory.getPath() + File.separator;
		String href = item.fileName.startsWith(dir) ? item.fileName.substring(dir.length()) : item.fileName;
		return href.replace(File.separatorChar, '/');
	}

	public synchronized IFlatSystemSetupFile openFlatSystemSetupFile(String fileName) throws HardwareDbException {
		return open(normalize(fileName));
	}

	private FlatSystemSetupFile open(String fileName) throws HardwareDbException {
		FlatSystemSetupFile file = flatFiles.get(fileName);
		if (file == null) {
			file = new FlatSystemSetupFile(fileName);
			flatFiles.put(fileName, file);
			try {
				for (Element include : SystemSetupReader.children(file.root, "include")) //$NON-NLS-1$
					file.includedFiles.add(open(normalize(include.getAttribute("href")))); //$NON-NLS-1$
			} catch (HardwareDbException x) {
				flatFiles.remove(fileName);
				throw x;
			}
		}
		return file;
	}

	/** @return all CPUs of a device or board file, with those of the device files it includes if asked */
	public ArrayList<Cpu> getListOfCpus(String fileName, boolean withIncludedDevices) throws HardwareDbException {
		return openFlatSystemSetupFile(fileName).getListofCpus(fileName, withIncludedDevices);
	}

	/**
	 * @param ssId an ISA's target-database name: a CPU matches if its <code>isa</code> equals it (ignoring case) or matches it as a regular expression
	 * @param cpuIdPattern if not null, a regular expression the CPU's id must match as well
	 */
	public ArrayList<Cpu> filterListOfCpus(List<Cpu> cpus, String ssId, String cpuIdPattern) {
		ArrayList<Cpu> filtered = new ArrayList<Cpu>();
		if (cpus == null || ssId == null)
			return filtered;
		for (Cpu cpu : cpus) {
			if (cpu.isa == null || !(cpu.isa.equalsIgnoreCase(ssId) || cpu.isa.matches(ssId)))
				continue;
			if (cpuIdPattern != null && (cpu.getId() == null || !cpu.getId().matches(cpuIdPattern)))
				continue;
			filtered.add(cpu);
		}
		return filtered;
	}

	public SetupItem findDevice(String fileName) {
		return getListOfDevices().items.get(normalize(fileName));
	}

	public SetupItem findBoard(String fileName) {
		return getListOfBoards().items.get(normalize(fileName));
	}

	public SetupItem findConnection(String fileName) {
		return getListOfConnections().items.get(normalize(fileName));
	}

	/** @return the connections whose <code>isa</code> pattern (if any) matches the ISA of one of the item's CPUs */
	public synchronized Collection<SetupItem> getFilteredListOfConnections(SetupItem deviceOrBoard) {
		List<SetupItem> filtered = new ArrayList<SetupItem>();
		List<Cpu> cpus;
		try {
			cpus = getListOfCpus(deviceOrBoard.fileName, true);
		} catch (HardwareDbException x) {
			return filtered;
		}
		for (SetupItem connection : getListOfConnections().getComponents()) {
			String isaPattern;
			try {
				isaPattern = SystemSetupReader.attribute(open(connection.fileName).root, "isa"); //$NON-NLS-1$
			} catch (HardwareDbException x) {
				continue;
			}
			boolean supported = (isaPattern == null);
			for (Cpu cpu : cpus)
				supported = supported || (cpu.isa != null && cpu.isa.matches(isaPattern));
			if (supported)
				filtered.add(connection);
		}
		return filtered;
	}

	/** The stand-in keeps its parsed files in memory only: nothing to store. */
	public void storeHardwareDatabaseCache() {
	}

	/**
	 * Writes a new target configuration (.ccxml) file for a connection and a device or board.
	 * @return an error message, or null on success
	 */
	public String createNewConfiguration(String fileName, SetupItem connection, SetupItem deviceOrBoard) {
		if (connection == null || deviceOrBoard == null)
			return "No connection or device for the target configuration " + fileName; //$NON-NLS-1$
		try (OutputStream os = new FileOutputStream(fileName)) {
			os.write(SystemSetupEditor.create(connection, deviceOrBoard).getXmlText().getBytes(StandardCharsets.UTF_8));
			return null;
		} catch (Exception x) {
			return "Cannot write the target configuration " + fileName + ": " + x.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
