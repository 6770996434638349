package com.ti.ccs.project.build.temp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps the standard output and error of a process into two streams, each in its own thread.
 */
public class ProcessClosure {
	private final Process process;
	private final OutputStream output;
	private final OutputStream error;
	private Thread outputPump;
	private Thread errorPump;

	public ProcessClosure(Process process, OutputStream output, OutputStream error) {
		this.process = process;
		this.output = output;
		this.error = error;
	}

	/** Starts pumping and returns at once. */
	public void runNonBlocking() {
		outputPump = pump(process.getInputStream(), output);
		errorPump = pump(process.getErrorStream(), error);
	}

	/** Whether output may still come: the pumps end when the process and its children have closed their outputs. */
	public boolean isAlive() {
		return outputPump.isAlive() || errorPump.isAlive();
	}

	/** Stops the process and the processes it started. */
	public void terminate() {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
		try {
			outputPump.join();
			errorPump.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}

	private static Thread pump(final InputStream in, final OutputStream out) {
		Thread pump = new Thread("ProcessClosure") { //$NON-NLS-1$
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						out.flush();
					}
				} catch (IOException x) {
					// the process has ended or was terminated
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
		return pump;
	}
}
