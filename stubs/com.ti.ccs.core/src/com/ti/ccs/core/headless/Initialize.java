/* Stand-in for CCS core's headless Initialize application (com.ti.common.core.initialize, in com.ti.ccs.core.headless): calls the initialize participants. */
package com.ti.ccs.core.headless;

import com.ti.ccs.core.CCStudioCorePlugin;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class Initialize implements IApplication {

	private static final String EXTP__PARTICIPANTS = "com.ti.ccs.core.headless.initializeParticipants"; //$NON-NLS-1$

	private static final String ARG__PRODUCT_DISCOVERY_PATH = "-ccs.productDiscoveryPath"; //$NON-NLS-1$

	public interface IParticipant {
		int EXIT_ERROR = 1;

		/* Applies the -ccs.productDiscoveryPath argument; adds the path to scan to the out-sets. */
		boolean processProductDiscoveryPathArgument(Set<IPath> arg_productDiscoveryPath, boolean replace, boolean restore, boolean reset,
				Set<IPath> out_productDiscoveryPath, Map<IPath, FileFilter> out_productDiscoveryFilters);

		Integer run(Set<IPath> productDiscoveryPath, Map<IPath, FileFilter> productDiscoveryFilters, String[] args) throws CoreException;

		String[] getArgListing();

		/* Base of the participants: the result code and the task lines printed on the console. */
		public abstract class Impl implements IParticipant {
			private int resultCode = IApplication.EXIT_OK;

			public int getResultCode() {
				return resultCode;
			}

			public void setResultCode(int resultCode) {
				this.resultCode = resultCode;
			}

			/* true if the argument at index has a value after it */
			protected boolean isParameterAvailable(String[] args, int index) {
				return index + 1 < args.length && !args[index + 1].startsWith("-"); //$NON-NLS-1$
			}

			protected void print(String text) {
				System.out.print(text);
				System.out.flush();
			}

			protected void startSimpleTask(String name) {
				print(name + "... "); //$NON-NLS-1$
			}

			protected void endTask() {
				print("done\n"); //$NON-NLS-1$
			}

			protected void failTask() {
				print("failed\n"); //$NON-NLS-1$
			}

			protected void announceComplexTask(String format, Object... args) {
				print(String.format(format, args) + " "); //$NON-NLS-1$
			}

			protected void startComplexTask(String format, Object... args) {
				print(String.format(format, args) + "\n"); //$NON-NLS-1$
			}

			protected void startSubtask(String format, Object... args) {
				print("  " + String.format(format, args) + " "); //$NON-NLS-1$ //$NON-NLS-2$
			}

			protected void endSubtask(String result) {
				print(result + "\n"); //$NON-NLS-1$
			}

			protected void failSubtask() {
				print("failed\n"); //$NON-NLS-1$
			}
		}
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (args == null)
			args = new String[0];

		List<IParticipant> participants = new ArrayList<IParticipant>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTP__PARTICIPANTS))
			participants.add((IParticipant) e.createExecutableExtension("class")); //$NON-NLS-1$

		if (Arrays.asList(args).contains("-help")) { //$NON-NLS-1$
			for (IParticipant p : participants) {
				for (String line : p.getArgListing())
					System.out.println(line);
			}
			return IApplication.EXIT_OK;
		}

		// -ccs.productDiscoveryPath[:replace|:restore|:reset] ['<path>[;<path>...]']
		Set<IPath> argPath = null;
		boolean replace = false, restore = false, reset = false;
		for (int i = 0; i < args.length; ++i) {
			if (!args[i].startsWith(ARG__PRODUCT_DISCOVERY_PATH))
				continue;
			String suffix = args[i].substring(ARG__PRODUCT_DISCOVERY_PATH.length());
			replace |= suffix.equals(":replace"); //$NON-NLS-1$
			restore |= suffix.equals(":restore"); //$NON-NLS-1$
			reset |= suffix.equals(":reset"); //$NON-NLS-1$
			if (i + 1 < args.length && !args[i + 1].startsWith("-")) { //$NON-NLS-1$
				if (argPath == null)
					argPath = new LinkedHashSet<IPath>();
				for (String token : args[++i].split(";")) { //$NON-NLS-1$
					if (!token.isEmpty())
						argPath.add(Path.fromOSString(token));
				}
			}
		}

		int result = IApplication.EXIT_OK;
		Set<IPath> productDiscoveryPath = new LinkedHashSet<IPath>();
		Map<IPath, FileFilter> productDiscoveryFilters = new LinkedHashMap<IPath, FileFilter>();
		for (IParticipant p : participants) {
			if (!p.processProductDiscoveryPathArgument(argPath, replace, restore, reset, productDiscoveryPath, productDiscoveryFilters))
				result = IParticipant.EXIT_ERROR;
		}
		for (IParticipant p : participants) {
			try {
				Integer code = p.run(productDiscoveryPath, productDiscoveryFilters, args);
				if (code != null && !code.equals(IApplication.EXIT_OK))
					result = code;
			} catch (CoreException x) {
				CCStudioCorePlugin.log(x);
				result = IParticipant.EXIT_ERROR;
			}
		}
		return result;
	}

	@Override
	public void stop() {
	}
}
