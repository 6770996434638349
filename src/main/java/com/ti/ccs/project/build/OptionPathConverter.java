/*
 * Turns an option path that starts with a "${" macro reference into a platform path by expanding
 * its macros for the given option and tool. Null input, and any path that does not start with
 * "${", produce null.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionPathConverter;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

/**
 * Converts paths that begin with a macro reference to platform locations.
 *
 */
public class OptionPathConverter implements IOptionPathConverter 
{
    public OptionPathConverter()
    {
        super();
    }

    @Override
    public IPath convertToPlatformLocation(String toolSpecificPath, IOption option, ITool tool) 
    {
        if (toolSpecificPath == null)
        {
            return null;
        }
        else if (toolSpecificPath.startsWith("${")) //$NON-NLS-1$
        {
            List<String> resolvedPath = 
                ProjectCoreUtils.expandMacros
                (
                    Collections.singletonList(toolSpecificPath),
                    option,
                    tool
                );
            
            // A result is returned only when the expansion yields exactly one entry; zero or
            // several entries give null.
            if (resolvedPath.size() == 1)
            {
                return XTIPath.fromOSString(resolvedPath.get(0));
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
}
