/*
 * Reads a variables file of lines in the form "[type] name = value" and creates each entry as a
 * path variable and a CDT build macro, in either a project scope or the workspace scope.
 * loadVariables parses the file once into a name-keyed index, normalizing names and values, and
 * run then walks that index in file order. In project scope, path values are anchored under the
 * project location and macros go into one configuration or all of them, after which the project
 * description may be saved. In workspace scope, path values are first expanded against the other
 * imported variables, and the build macros are written to a copy of the workspace variables that
 * is stored back at the end. When creation is deferred, path variables are collected for the
 * caller rather than created.
 */
package com.ti.ccs.project.variables;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.services.AServiceCallback;
import com.ti.ccs.project.templates.IProjectTemplate.BuildVariableData;
import com.ti.ccs.project.templates.IProjectTemplate.PathVariableData;
import com.ti.ccs.project.variables.VariableExporter.Scope;
import com.ti.ccs.project.variables.VariableExporter.VariableType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class VariableImporter {

    public static final String[] IMPORT_FILE_NAMES = { "variables.ini", "vars.ini", "macros.ini" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final String REF__PROJ_NAME = ProjectCoreUtils.createMacroRef("ProjName");

    private static final String REF__PROJECT_LOC = ProjectCoreUtils.createMacroRef("PROJECT_LOC");

    private static IUserVarSupplier buildVariableSupplier = CCorePlugin.getUserVarSupplier();

    private static IPathVariableManager workspacePathVariableManager = ResourcesPlugin.getWorkspace()
            .getPathVariableManager();

    private final File importFile;

    private final Scope scope;

    private boolean overwrite;

    /**
     * When true, path-typed entries are only collected into deferredPathVariables; their build
     * macros are still created.
     */
    private boolean deferPathVariableCreation;

    /**
     * Null until the first loadVariables call and then reused; a later line with the same name
     * replaces the earlier entry's data but keeps its original position in the order.
     */
    private Map<String, BuildVariableData> variableIndex;

    private final Set<PathVariableData> deferredPathVariables = new LinkedHashSet<PathVariableData>();

    /**
     * Memo of expanded workspace path values by variable name, kept for the life of this instance,
     * so a name expands once no matter how many values refer to it.
     */
    private final Map<String, String> expandedValues = new LinkedHashMap<String, String>();

    public VariableImporter(File file, IProject project) {
        // Project scope built from the project's CDT description, with no overwriting and no
        // deferral.
        this(file, new Scope(CoreModel.getDefault().getProjectDescription(project)), false, false);
    }

    public VariableImporter(File file, Scope scope, boolean overwrite, boolean deferPathVariableCreation) {
        this.importFile = file;
        this.scope = scope;
        this.overwrite = overwrite;
        this.deferPathVariableCreation = deferPathVariableCreation;
    }

    /**
     * Imports variables into the scope specified when creating this instance.
     */
    public void run(AServiceCallback callback) throws CoreException {
        // A null callback is swapped for a no-op one so that warnings can be reported without
        // checks.
        if (callback == null) {
            callback = new AServiceCallback.Null();
        }

        Map<String, BuildVariableData> variables = loadVariables();

        // Project scope operation (Workspace scope operation is below)
        if (scope.project != null) {
            // Both metadata files must be writable before anything is changed; otherwise the
            // status is thrown and no variable is created.
            Set<IFile> metadataFiles = new LinkedHashSet<IFile>();
            for (String fileName : new String[] { ".project", ".cproject" }) { //$NON-NLS-1$ //$NON-NLS-2$
                metadataFiles.add(scope.project.getProject().getFile(fileName));
            }

            IStatus s = ProjectCoreUtils.validateFilesWriteable(metadataFiles);
            if (!s.isOK()) {
                throw new CoreException(s);
            }

            boolean saveProjectDescription = false;
            ICConfigurationDescription configuration = scope.configuration;
            if (configuration != null) {
                // A read-only configuration is replaced by the configuration with the same ID from
                // scope.project, and changes made through it only persist once that description is
                // saved.
                if (configuration.isReadOnly()) {
                    configuration = scope.project.getConfigurationById(configuration.getId());
                    saveProjectDescription = true;
                }
            } else {
                // With no configuration, macros go to every configuration of the project, so the
                // description is saved.
                saveProjectDescription = true;
            }

            for (BuildVariableData variableData : variables.values()) {
                createProjectVariable(variableData, scope.project, configuration, callback);
            }

            if (saveProjectDescription) {
                CoreModel.getDefault().setProjectDescription(scope.project.getProject(), scope.project);
            }
            // Returns so the workspace branch below is not run for a project scope.
            return;
        }

        // Workspace scope operation
        IStorableCdtVariables workspaceBuildVars = buildVariableSupplier.getWorkspaceVariablesCopy();
        for (BuildVariableData variableData : variables.values()) {
            createWorkspaceVariable(variableData, workspaceBuildVars, callback);
        }
        buildVariableSupplier.setWorkspaceVariables(workspaceBuildVars);
    }

    public Set<PathVariableData> getDeferredPathVariables() {
        return deferredPathVariables;
    }

    private Map<String, BuildVariableData> loadVariables() {
        if (variableIndex != null) {
            return variableIndex;
        }

        variableIndex = new LinkedHashMap<String, BuildVariableData>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(importFile));
            String line = null;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Lines starting with '#' or '//' are comments; blank lines are dropped by the '='
                // check below.
                if (line.startsWith("#") || line.startsWith("//")) { //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }

                // Limit 2 splits only at the first '=', so "A = x=y" gives name "A" and value
                // "x=y".
                String[] tokens = line.split("=", 2); //$NON-NLS-1$
                if (tokens.length != 2) {
                    continue;
                }

                String variableName = tokens[0].trim();
                String variableValue = tokens[1].trim();
                if (variableName.isEmpty() || variableValue.isEmpty()) {
                    continue;
                }

                VariableType variableType = VariableType.PATH;
                // An optional first word before the name is the type, read through
                // VariableType.fromString; without it the entry defaults to PATH.
                String[] lhs = variableName.split("\\s+", 2); //$NON-NLS-1$
                if (lhs.length == 2) {
                    variableName = lhs[1];
                    variableType = VariableType.fromString(lhs[0]);
                }

                // 5 for workspace scope, 4 when a project is set and 3 when a configuration is
                // set, the configuration taking precedence.
                int contextType = 5;
                if (scope.project != null) {
                    contextType = 4;
                }
                if (scope.configuration != null) {
                    contextType = 3;
                }

                variableName = preprocessName(variableName);
                // List types keep an array of items from preprocessListValue; all other types get
                // a single preprocessed string.
                if (variableType == VariableType.STRING_LIST ||
                        variableType == VariableType.PATH_LIST ||
                        variableType == VariableType.FILE_LIST ||
                        variableType == VariableType.DIR_LIST) {
                    variableIndex.put(variableName, new BuildVariableData(
                            variableName, preprocessListValue(variableValue), variableType.toInt(), contextType, null, null));
                } else {
                    variableIndex.put(variableName, new BuildVariableData(
                            variableName, preprocessValue(variableValue), variableType.toInt(), contextType, null, null));
                }
            }
        } catch (Exception x) {
            // Any failure is logged and the entries read so far are returned; since variableIndex
            // is already non-null, later calls return that partial index without reading the file
            // again.
            ProjectCorePlugin.log(x);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException x) {
                    // ignored
                }
            }
        }
        return variableIndex;
    }

    private void createProjectVariable(BuildVariableData variableData,
            ICProjectDescription project, ICConfigurationDescription configuration,
            AServiceCallback callback) throws CoreException {
        if (variableData.isPathType()) {
            if (deferPathVariableCreation) {
                deferredPathVariables.add(variableData.toPathVariableData());
            } else {
                // Only the first value is used as the path. A relative path whose first segment is
                // not a ${ reference is anchored under the PROJECT_LOC macro, so "inc/lib" becomes
                // that reference followed by "/inc/lib".
                IPath pathValue = XTIPath.fromOSString(variableData.value[0]).removeTrailingSeparator();
                if (!pathValue.isAbsolute() && !pathValue.segment(0).startsWith("${")) { //$NON-NLS-1$
                    pathValue = XTIPath.fromOSString(REF__PROJECT_LOC).append(pathValue);
                }
                String stringValue = pathValue.toString();

                IPathVariableManager projectPathVariableManager = project.getProject().getPathVariableManager();
                if (!projectPathVariableManager.validateName(variableData.name).isOK()) {
                    callback.handleWarning(NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableName, variableData.name),
                            0);
                    return; // cannot create if variable name is incorrect
                }
                // Converted from the user-editable form into the manager's internal form before it
                // is validated.
                pathValue = XTIPath.fromOSString(projectPathVariableManager.convertFromUserEditableFormat(stringValue, false));

                // Each early return below also skips creating the build macro for this variable.
                if (pathValue == null || !projectPathVariableManager.validateValue(pathValue).isOK()) {
                    callback.handleWarning(
                            NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableValue, variableData.value[0], variableData.name),
                            0);
                    return; // cannot create if variable value is incorrect
                }

                URI uriValue = ProjectCoreUtils.asURI(pathValue);
                if (uriValue == null) {
                    callback.handleWarning(
                            NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableValue, variableData.value[0], variableData.name),
                            0);
                    return; // cannot create if variable value is incorrect
                }

                // A workspace variable of the same name is removed while the project value is set
                // and is restored in the finally block, even if setting throws.
                if (overwrite || !projectPathVariableManager.isDefined(variableData.name)) {
                    URI workspaceValue = workspacePathVariableManager.getURIValue(variableData.name);
                    if (workspaceValue != null) {
                        workspacePathVariableManager.setURIValue(variableData.name, null);
                    }
                    try {
                        projectPathVariableManager.setURIValue(variableData.name, uriValue);
                    } finally {
                        if (workspaceValue != null) {
                            workspacePathVariableManager.setURIValue(variableData.name, workspaceValue);
                        }
                    }
                }
            }
        }

        // An existing macro is kept unless overwrite is set; list types pass the whole array,
        // other types only the first value.
        if (overwrite || buildVariableSupplier.getMacro(variableData.name, configuration) == null) {
            if (variableData.isListType()) {
                if (configuration == null) {
                    for (ICConfigurationDescription cd : project.getConfigurations()) {
                        buildVariableSupplier.createMacro(variableData.name, variableData.type, variableData.value, cd);
                    }
                } else {
                    buildVariableSupplier.createMacro(variableData.name, variableData.type, variableData.value, configuration);
                }
            } else {
                if (configuration == null) {
                    for (ICConfigurationDescription cd : project.getConfigurations()) {
                        buildVariableSupplier.createMacro(variableData.name, variableData.type, variableData.value[0], cd);
                    }
                } else {
                    buildVariableSupplier.createMacro(variableData.name, variableData.type, variableData.value[0], configuration);
                }
            }
        }
    }

    private void createWorkspaceVariable(BuildVariableData variableData,
            IStorableCdtVariables workspaceBuildVars, AServiceCallback callback)
                    throws CoreException {
        if (variableData.isPathType()) {
            if (deferPathVariableCreation) {
                deferredPathVariables.add(variableData.toPathVariableData());
            } else {
                // Unlike the project case, the value is first expanded against the other imported
                // variables, and a relative result is resolved against the import file's
                // directory.
                IPath pathValue = XTIPath.fromOSString(expandValue(variableData.name, variableData.value[0])).removeTrailingSeparator();
                if (!pathValue.isAbsolute() && !pathValue.toString().startsWith("${")) { //$NON-NLS-1$
                    pathValue = Path.fromOSString(importFile.getParent()).append(pathValue);
                }
                String stringValue = pathValue.toString();

                if (!workspacePathVariableManager.validateName(variableData.name).isOK()) {
                    callback.handleWarning(NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableName, variableData.name),
                            0);
                    return; // cannot create if variable name is incorrect
                }
                pathValue = XTIPath.fromOSString(workspacePathVariableManager.convertFromUserEditableFormat(stringValue, false));
                if (pathValue == null || !workspacePathVariableManager.validateValue(pathValue).isOK()) {
                    callback.handleWarning(
                            NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableValue, variableData.value[0], variableData.name),
                            0);
                    return; // cannot create if variable value is incorrect
                }

                URI uriValue = ProjectCoreUtils.asURI(pathValue);
                if (uriValue == null) {
                    callback.handleWarning(
                            NLS.bind(ProjectCoreMessages.aProjectService_msg_badVariableValue, variableData.value[0], variableData.name),
                            0);
                    return; // cannot create if variable value is incorrect
                }

                // With overwrite off, an existing workspace definition is left unchanged.
                if (overwrite || !workspacePathVariableManager.isDefined(variableData.name)) {
                    workspacePathVariableManager.setURIValue(variableData.name, uriValue);
                }
            }
        }

        // Written to the copy from run, not to the live workspace variables, so the change takes
        // effect only when run stores the copy.
        if (overwrite || workspaceBuildVars.getMacro(variableData.name) == null) {
            if (variableData.isListType()) {
                workspaceBuildVars.createMacro(variableData.name, variableData.type, variableData.value);
            } else {
                workspaceBuildVars.createMacro(variableData.name, variableData.type, variableData.value[0]);
            }
        }
    }

    /**
     * In project scope only the first ProjName reference is replaced by the project name;
     * escapeName then runs in every scope.
     */
    private String preprocessName(String name) {
        if (scope.project != null) {
            int start = name.indexOf(REF__PROJ_NAME);
            if (start != -1) {
                int end = start + REF__PROJ_NAME.length();
                name = name.substring(0, start) + scope.project.getName() + name.substring(end);
            }
        }
        return escapeName(name);
    }

    private String preprocessValue(String value) {
        // Trailing semicolons are stripped first, so "a;b;;" becomes "a;b".
        while (value.endsWith(";")) { //$NON-NLS-1$
            value = value.substring(0, value.length() - 1);
        }

        // Converts variable references written with round parentheses, $(variableName),
        // into the curly brace form ${variableName}.

        int start = value.indexOf("$(") + 1; //$NON-NLS-1$
        // start points at the '(' of "$(". For "$(A)/b", start is 1 and end is 3, and replacing
        // positions 1 to 3 with "{A}" gives "${A}/b". The replacement has the same length, so end
        // stays valid for the next search.
        while (start > 0) {
            int end = value.indexOf(')', start + 1);
            if (end <= 0) {
                break;
            }

            String referencedName = value.substring(start + 1, end);
            value = new StringBuilder(value)
                    .replace(start, end + 1, "{" + referencedName + "}").toString(); //$NON-NLS-1$ //$NON-NLS-2$

            start = value.indexOf("$(", end + 1) + 1; //$NON-NLS-1$
        }
        return value;
    }

    private String[] preprocessListValue(String value) {
        String processedValue = preprocessValue(value);
        ArrayList<String> values = new ArrayList<String>();
        // Items are split on "||" together with any whitespace around it, so "a || b||c" yields a,
        // b and c; trailing semicolons were stripped only from the whole value.
        for (String s : processedValue.split("\\s*\\|\\|\\s*")) { //$NON-NLS-1$
            values.add(s);
        }
        return values.toArray(new String[values.size()]);
    }

    private String expandValue(String name, String value) {
        return doExpandValue(name, value, new HashSet<String>());
    }

    /**
     * The memo is checked before the cycle guard. A name seen again within one expansion resolves
     * to its own macro reference, so for A=${B} and B=${A} both end up as the reference to A.
     * References to names outside the import are left as they are. Each result, including such
     * placeholders, is memoized.
     */
    private String doExpandValue(String name, String value, Set<String> recursionTrace) {
        String resolvedValue = expandedValues.get(name);
        if (resolvedValue != null) {
            return resolvedValue;
        }

        if (recursionTrace.contains(name)) {
            resolvedValue = ProjectCoreUtils.createMacroRef(name);
        } else {
            recursionTrace.add(name);
            if (value != null) {
                resolvedValue = value;
                for (String referencedName : extractVariableReferences(value)) {
                    BuildVariableData referencedVariableData = variableIndex.get(referencedName);
                    if (referencedVariableData != null) {
                        String referencedValue = doExpandValue(
                                referencedName, referencedVariableData.value[0], recursionTrace);
                        // Every occurrence of the reference is replaced literally, with the
                        // pattern and the replacement both quoted.
                        resolvedValue = resolvedValue.replaceAll(
                                Pattern.quote(ProjectCoreUtils.createMacroRef(referencedName)),
                                Matcher.quoteReplacement(referencedValue));
                    }
                }
            } else {
                resolvedValue = ProjectCoreUtils.createMacroRef(name);
            }
        }

        expandedValues.put(name, resolvedValue);
        return resolvedValue;
    }

    private List<String> extractVariableReferences(String value) {
        List<String> references = new LinkedList<String>();
        // start points at the '{', so for "${A}/${B}" the names A and B are returned in order, and
        // duplicates are kept.
        int start = value.indexOf("${") + 1; //$NON-NLS-1$
        while (start > 0) {
            int end = value.indexOf('}', start + 1);
            if (end <= 0) {
                break;
            }
            references.add(value.substring(start + 1, end));
            start = end;
            start = value.indexOf("${", start + 1) + 1; //$NON-NLS-1$
        }
        return references;
    }

    private static String escapeName(String name) {
        // Every non-word character becomes '_', so "MY-LIB.DIR" turns into "MY_LIB_DIR".
        return name.replaceAll("\\W", "_"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
