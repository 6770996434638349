/* Stand-in for Eclipse CDT's ConsoleOutputStream (org.eclipse.cdt.core): a console stream that writes through to a target stream. */
package org.eclipse.cdt.core;

import java.io.IOException;
import java.io.OutputStream;

public class ConsoleOutputStream extends OutputStream {
	private final OutputStream fTarget;

	public ConsoleOutputStream(OutputStream target) {
		fTarget = target;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		fTarget.write(b);
	}

	/**
	 * Each write goes straight to the target and is flushed at once in this stub; CDT's
	 * ConsoleOutputStream keeps written bytes in its own buffer instead.
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		fTarget.write(b, off, len);
		fTarget.flush();
	}

	@Override
	public void flush() throws IOException {
		fTarget.flush();
	}
}
