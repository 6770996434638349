/* Stand-in for CCS core's XTIStatus (com.ti.ccs.core): a Serializable IStatus; com.ti.ccs.project only uses it as a type. */
package com.ti.ccs.core;

import java.io.Serializable;

import org.eclipse.core.runtime.IStatus;

public abstract class XTIStatus implements IStatus, Serializable {
	private static final long serialVersionUID = 1L;
}
