/*
 * Installs this subclass as CDT's shared variable manager by writing the private static default
 * field through reflection. Once it is installed, resolution falls back to ';' as the list
 * delimiter, and the configuration-less variable list also carries the workspace path variables.
 */
package com.ti.ccs.project.temp;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.build.CCSConfigurationBuildMacroSupplier;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Replaces the default CDT variable manager to supply a default list delimiter
 * and to expose workspace path variables as global variables.
 */
@SuppressWarnings("restriction")
public class XCdtVariableManager extends CdtVariableManager {
	
	private static boolean isInitialized;
	
	public static synchronized void initialize()
	{
		if(isInitialized)
		{
			return;
		}
		
		try
		{
			// getDefault runs first so the default instance exists before the field is overwritten
			// with this subclass.
			CdtVariableManager.getDefault(); //initialize the default as needed
			Field f_fDefault = CdtVariableManager.class.getDeclaredField("fDefault");
			f_fDefault.setAccessible(true);
			f_fDefault.set(null, new XCdtVariableManager());
		}
		catch(Exception x)
		{
			ProjectCorePlugin.log(x);
		}
		finally
		{
			// Set even when reflection fails, so the swap is attempted at most once and a failure
			// is only logged.
			isInitialized = true;
		}
	}
	
	@Override
	public String resolveValue(String value, String nonexistentMacrosValue,
				String listDelimiter, ICConfigurationDescription cfg)
						throws CdtVariableException {
		// Only a null delimiter is replaced; any other delimiter passes to the superclass
		// unchanged.
		if(listDelimiter == null)
		{
			listDelimiter = ";";
		}
		return super.resolveValue(value, nonexistentMacrosValue, listDelimiter, cfg);
	}
	
	@Override
	public ICdtVariable[] getVariables(ICConfigurationDescription cfg) {
		// Keyed by name in insertion order: the superclass order is kept, and a repeated name
		// holds its first slot but its last value.
		Map<String, ICdtVariable> variables = new LinkedHashMap<String, ICdtVariable>();
		for(ICdtVariable variable : super.getVariables(cfg))
		{
			variables.put(variable.getName(), variable);
		}
		
		// Path variables are merged only for the global, configuration-less query, and a CDT
		// variable wins over a path variable of the same name.
		if(cfg == null)
		{
			IPathVariableManager pathVariableManager = ResourcesPlugin.getWorkspace().getPathVariableManager();
			for(String pathVariableName : pathVariableManager.getPathVariableNames())
			{
				if(!variables.containsKey(pathVariableName)) //skip the ones we've already handled
				{
					variables.put(pathVariableName, CCSConfigurationBuildMacroSupplier.createPathMacro(pathVariableName, ProjectCoreUtils.asPath(pathVariableManager.getURIValue(pathVariableName))));
				}
			}
		}
		
		return variables.values().toArray(new ICdtVariable[variables.size()]);
	}
}
