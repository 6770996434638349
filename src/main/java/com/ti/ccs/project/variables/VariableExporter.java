package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.services.AServiceCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

/**
 * Exports CDT build variables to a local text file. The variables can exist in the Workspace
 * scope, Project scope, or Configuration scope.
 *
 */
public class VariableExporter {

    /**
     * The string form is the type token written in brackets on each exported line and read back by
     * fromString. The int form is compared with ICdtVariable.getValueType() here and passed as the
     * type to createMacro on import.
     */
    public static enum VariableType {

        STRING("string", 1),

        STRING_LIST("stringList", 2),

        PATH("path", 7),

        PATH_LIST("pathList", 8),

        FILE("file", 3),

        FILE_LIST("fileList", 4),

        DIR("dir", 5),

        DIR_LIST("dirList", 6),

        /**
         * Registered under 0, so fromInt(0) and any unmatched int or string give UNKNOWN. It
         * prints as its constant name.
         */
        UNKNOWN();

        /**
         * Enum constructors may not touch the enum's own static fields, so the lookup maps live in
         * this holder. The holder is initialized when the first constant registers itself.
         */
        private static final class Static {

            private static final Map<String, VariableType> STRING_TYPE_INDEX = new HashMap<String, VariableExporter.VariableType>();

            private static final Map<Integer, VariableType> INTEGER_TYPE_INDEX = new HashMap<Integer, VariableExporter.VariableType>();
        }

        private final String type;

        private final int typeInt;

        VariableType() {
            this(null, 0);
        }

        VariableType(String type, int typeInt) {
            this.type = type;
            this.typeInt = typeInt;
            Static.INTEGER_TYPE_INDEX.put(typeInt, this);
            if (type != null) {
                Static.STRING_TYPE_INDEX.put(type, this);
            }
        }

        /**
         * Null or blank input gives null, not UNKNOWN. Matching is case-sensitive, so "Path" gives
         * UNKNOWN.
         */
        public static VariableType fromString(String s) {
            if (s == null || (s = s.trim()).length() == 0) {
                return null;
            }
            // Every bracket is dropped, so the exported "[dirList]" matches "dirList".
            s = s.replaceAll("[\\[\\]]", "");
            VariableType v = Static.STRING_TYPE_INDEX.get(s);
            if (v != null) {
                return v;
            }
            return UNKNOWN;
        }

        public static VariableType fromInt(int i) {
            VariableType v = Static.INTEGER_TYPE_INDEX.get(i);
            if (v != null) {
                return v;
            }
            return UNKNOWN;
        }

        @Override
        public String toString() {
            if (type != null) {
                return type;
            }
            return super.toString();
        }

        public int toInt() {
            return typeInt;
        }
    }

    /**
     * Both fields null means workspace scope. A configuration always brings its own project, and
     * the configuration constructor needs a non-null argument.
     */
    public static class Scope {

        public final ICProjectDescription project;

        public final ICConfigurationDescription configuration;

        public Scope() {
            this(null, null);
        }

        public Scope(ICProjectDescription project) {
            this(project, null);
        }

        public Scope(ICConfigurationDescription configuration) {
            this(configuration.getProjectDescription(), configuration);
        }

        private Scope(ICProjectDescription project, ICConfigurationDescription configuration) {
            this.project = project;
            this.configuration = configuration;
        }

        public String getLabel() {
            if (configuration != null) {
                return NLS.bind(ProjectCoreMessages.variableExporter_scope_configuration, configuration.getName(),
                        project.getName());
            } else if (project != null) {
                return NLS.bind(ProjectCoreMessages.variableExporter_scope_project, project.getName());
            } else {
                return ProjectCoreMessages.variableExporter_scope_workspace;
            }
        }
    }

    private final File exportFile;

    private final Scope scope;

    /**
     * A relative file is resolved against the project location only when a project is set.
     * Otherwise it stays relative to the process working directory.
     */
    public VariableExporter(File file, Scope scope) {
        if (!file.isAbsolute() && scope.project != null) {
            file = scope.project.getProject().getLocation().append(file.getPath()).toFile();
        }
        this.exportFile = file;
        this.scope = scope;
    }

    public void run(AServiceCallback callback) throws CoreException {
        if (callback == null) {
            callback = new AServiceCallback.Null();
        }

        // Project scope without a configuration exports the active configuration's variables.
        ICConfigurationDescription configuration = scope.configuration;
        if (configuration == null && scope.project != null) {
            configuration = scope.project.getActiveConfiguration();
        }

        ICdtVariable[] variables = null;
        if (configuration != null) {
            variables = CCorePlugin.getUserVarSupplier().getMacros(configuration);
        } else {
            variables = CCorePlugin.getUserVarSupplier().getWorkspaceVariablesCopy().getMacros();
        }
        storeVariables(variables);
    }

    private void storeVariables(ICdtVariable[] variables) {
        if (variables == null) {
            variables = new ICdtVariable[0];
        }

        // Sorting by name, case-sensitive with uppercase first, keeps the file stable between
        // exports.
        List<ICdtVariable> sortedVariables = new LinkedList<ICdtVariable>(Arrays.asList(variables));
        Collections.sort(sortedVariables, new Comparator<ICdtVariable>() {
            public int compare(ICdtVariable o1, ICdtVariable o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        variables = sortedVariables.toArray(new ICdtVariable[sortedVariables.size()]);

        PrintWriter w = null;
        try {
            w = new PrintWriter(new BufferedWriter(new FileWriter(exportFile)));
            // The header starts with '#', so VariableImporter skips it. The embedded newline adds
            // a blank line, which has no '=' and is skipped too.
            w.println("# Generated for variable scope: " + scope.getLabel() + "\n");
            for (ICdtVariable variable : variables) {
                VariableType type = VariableType.fromInt(variable.getValueType());
                String value = null;
                if (type == VariableType.STRING_LIST || type == VariableType.PATH_LIST ||
                        type == VariableType.FILE_LIST || type == VariableType.DIR_LIST) {
                    StringBuilder sb = new StringBuilder();
                    String separator = "";
                    // List items are joined with "||", the separator VariableImporter splits on.
                    // An empty list writes an empty value, which the importer skips.
                    for (String s : variable.getStringListValue()) {
                        sb.append(separator);
                        separator = "||";
                        sb.append(s);
                    }
                    value = sb.toString();
                } else {
                    value = variable.getStringValue();
                }
                // Written as "[type] name = value". The importer splits at the first '=', so
                // values may contain '=' but a name containing one would be cut.
                w.println(MessageFormat.format("[{0}] {1} = {2}", type, variable.getName(), value));
            }
        } catch (Exception x) {
            ProjectCorePlugin.log(x);
        } finally {
            if (w != null) {
                w.close();
            }
        }
    }
}
