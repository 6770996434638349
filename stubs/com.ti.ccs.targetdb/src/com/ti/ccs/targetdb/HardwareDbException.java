/* Stand-in for CCS's HardwareDbException (com.ti.ccs.targetdb): a target database file that cannot be read. */
package com.ti.ccs.targetdb;

public class HardwareDbException extends Exception {

	private static final long serialVersionUID = 1L;

	public HardwareDbException(String message, Throwable cause) {
		super(message, cause);
	}
}
