/* Stand-in for CCS's IFlatSystemSetupFile (com.ti.ccs.targetdb): only the members com.ti.ccs.project calls. */
package com.ti.ccs.targetdb;

import com.ti.ccs.targetdb.SystemSetupReader.Cpu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A device or board file of the target database, together with the device files it includes. */
public interface IFlatSystemSetupFile {

	boolean doesDeviceHaveProcessorsTag();

	String getPartNumber();

	String getUniqueId();

	boolean isBoard();

	/** @return the absolute names of the device files a board includes (empty for a device) */
	List<String> getIncludedDeviceFileNames();

	Map<String, String> getBoardProperties();

	/** @return the properties of the named device file (this file or one it includes) */
	Map<String, String> getDeviceProperties(String deviceFileName);

	Map<String, String> getCpuProperties(Cpu cpu);

	/** @return the CPUs of the named device file (this file or one it includes), with those of the files it includes if asked */
	ArrayList<Cpu> getListofCpus(String deviceFileName, boolean withIncludedDevices);
}
