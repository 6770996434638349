/* Stand-in for CCS core's BaseCCSTracing (com.ti.ccs.core): only the members com.ti.ccs.project calls. */
package com.ti.ccs.core;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;

public abstract class BaseCCSTracing {

	/* Prints when the platform runs with debug options on (-debug); callers check their own option first. */
	public static void trace(String message, Object... args) {
		if (Platform.inDebugMode())
			System.out.println(MessageFormat.format(message, args));
	}

	public static void trace(Class<?> source, String message, Object... args) {
		if (Platform.inDebugMode())
			System.out.println("[" + source.getSimpleName() + "] " + MessageFormat.format(message, args)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void traceError(String message, Object... args) {
		if (Platform.inDebugMode())
			System.err.println(MessageFormat.format(message, args));
	}
}
