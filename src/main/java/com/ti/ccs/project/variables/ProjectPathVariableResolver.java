/*
 * Registers resolvers for three built-in path variables, each computing its value from the shared
 * PathManager by canonicalizing the directory, taking its absolute path and turning that into a
 * URI string. A static, insertion-ordered index from path to name sits alongside and is replaced
 * as a whole through its setter.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.core.PathManager;
import com.ti.ccs.project.ProjectCoreUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class ProjectPathVariableResolver extends APathVariableResolver {

    /**
     * Path variable representing the CCS installation location.
     */
    public static final String VAR__CCS_INSTALL_ROOT = "CCS_INSTALL_ROOT";

    /**
     * Path variable representing the CCS base directory.
     */
    public static final String VAR__CCS_BASE_ROOT = "CCS_BASE_ROOT";

    /**
     * Path variable representing the CCS workspace location.
     */
    public static final String VAR__CCS_WORKSPACE_DIR = "CCS_WORKSPACE_DIR";

    public static final Map<IPath, String> transientVariableIndex = new LinkedHashMap<IPath, String>();

    /**
     * Clears before copying, so the index then holds exactly the given entries; the map object
     * itself never changes, so code holding the final field sees the new contents.
     */
    public static void setTransientVariableIndex(Map<IPath, String> index) {
        transientVariableIndex.clear();
        transientVariableIndex.putAll(index);
    }

    public ProjectPathVariableResolver() {
        final PathManager pathMgr = PathManager.INSTANCE;
        registerDelegate(VAR__CCS_BASE_ROOT, new IDelegate() {
            public String getValue(IResource resource) throws Exception {
                // getCanonicalFile resolves '.' and '..' segments and can throw IOException, which
                // the delegate passes on through its throws Exception clause; the resource
                // argument is not used.
                return ProjectCoreUtils.asURI(pathMgr.getCCSBaseDir().toFile().getCanonicalFile().getAbsolutePath()).toString();
            }
        });
        registerDelegate(VAR__CCS_INSTALL_ROOT, new IDelegate() {
            public String getValue(IResource resource) throws Exception {
                return ProjectCoreUtils.asURI(pathMgr.getProductDir().toFile().getCanonicalFile().getAbsolutePath()).toString();
            }
        });
        registerDelegate(VAR__CCS_WORKSPACE_DIR, new IDelegate() {
            public String getValue(IResource resource) throws Exception {
                return ProjectCoreUtils.asURI(pathMgr.getWorkspaceDir().toFile().getCanonicalFile().getAbsolutePath()).toString();
            }
        });
    }

    @Override
    protected boolean requiresAccessToProjectModel() {
        // None of the three delegates reads the resource or project it is given; each value comes
        // only from PathManager.
        return false;
    }
}
