/* Stand-in for CCS core's CCStudioCoreTypes (com.ti.ccs.core): only the enums and members com.ti.ccs.project uses. */
package com.ti.ccs.core;

import java.util.Locale;

public class CCStudioCoreTypes {

	/* null or blank gives null; otherwise the constant of that name (case-insensitive), else IllegalArgumentException */
	private static <E extends Enum<E>> E parse(Class<E> type, String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		return Enum.valueOf(type, s.trim().toUpperCase(Locale.ENGLISH));
	}

	public enum ToolChain {
		TI("TI"), TICLANG("TI Clang"), GNU("GNU"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		private final String displayName;

		ToolChain(String displayName) {
			this.displayName = displayName;
		}

		public String toDisplayString() {
			return displayName;
		}

		public static ToolChain fromString(String s) {
			if (s != null && s.trim().equalsIgnoreCase("GCC")) //$NON-NLS-1$
				return GNU;
			return parse(ToolChain.class, s);
		}
	}

	public enum DeviceFamily {
		ARM, MSP430, MSP432;

		public static DeviceFamily fromString(String s) {
			return parse(DeviceFamily.class, s);
		}
	}

	public enum DeviceVariant {
		CUSTOM,
		C55XX, C55XPLUS, C64XX, C64XPLUS, C67XX, C67XPLUS, C674X,
		CORTEX_A5, CORTEX_A7, CORTEX_A8, CORTEX_A9, CORTEX_A12, CORTEX_A15, CORTEX_A17,
		CORTEX_A32, CORTEX_A35, CORTEX_A53, CORTEX_A57, CORTEX_A72, CORTEX_A73,
		CORTEX_M0, CORTEX_M3, CORTEX_M4, CORTEX_M33, CORTEX_R4, CORTEX_R5;

		public static DeviceVariant fromString(String s) {
			return parse(DeviceVariant.class, s);
		}
	}

	public enum Endianness {
		LITTLE, BIG, BE8, BE32, UNKNOWN;

		public static Endianness fromString(String s) {
			return parse(Endianness.class, s);
		}
	}

	public enum OutputFormat {
		COFF, ELF;

		public static OutputFormat fromString(String s) {
			return parse(OutputFormat.class, s);
		}
	}
}
