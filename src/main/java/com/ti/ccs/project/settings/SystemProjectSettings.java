package com.ti.ccs.project.settings;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.build.SystemProjectValidator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides an API to access the contents of the system.xml and
 * contexts.xml configuration files, whose main role is to bundle together the
 * CCS projects from all the libraries that a system uses.
 * 
 */
public final class SystemProjectSettings
{
    public static final String SYSTEM_SETTINGS_FILE_NAME = "system.xml"; //$NON-NLS-1$
    public static final String CONTEXTS_FILE_NAME = "contexts.xml";      //$NON-NLS-1$

    public static final String CONFIGURATION__ACTIVE = "@active"; //$NON-NLS-1$
    public static final String CONFIGURATION__MATCH = "@match";   //$NON-NLS-1$

    private static final String QUALIFIER__COMMON = SystemProjectSettings.class.getName();
    /**
     * These qualifiers are combined with a variable name or tool tag to form per-item keys.
     * getBoundVariableValues finds bound variables by matching this qualifier.
     */
    private static final String QUALIFIER__BOUND_VARIABLE = QUALIFIER__COMMON + ":boundVariable";//$NON-NLS-1$
    private static final String QUALIFIER__ADDITIONAL_TOOL_FLAGS = QUALIFIER__COMMON + ":additionalToolFlags";//$NON-NLS-1$
    private static final String QUALIFIER__SUPPRESSED_TOOL_FLAGS = QUALIFIER__COMMON + ":suppressedToolFlags";//$NON-NLS-1$
    /**
     * Bound variables and the bindings hash are persistent properties and survive a restart. The
     * other keys are session properties, which live only in memory while the workspace is open.
     */
    private static final QualifiedName QN__SYSTEM_PROJECT_VALIDATOR = new QualifiedName(QUALIFIER__COMMON, "systemProjectValidator");//$NON-NLS-1$
    private static final QualifiedName QN__APPLIED_BINDINGS_HASHCODE = new QualifiedName(QUALIFIER__COMMON, "appliedBindingsHashcode");//$NON-NLS-1$
    private static final QualifiedName QN__BUILD_ARTIFACT_OVERRIDE = new QualifiedName(QUALIFIER__COMMON, "buildArtifactOverride");//$NON-NLS-1$
    private static final QualifiedName QN__ADDITIONAL_BUILD_ARTIFACT_DEPENDENCIES = new QualifiedName(QUALIFIER__COMMON, "additionalBuildArtifactDependencies");//$NON-NLS-1$
    private static final QualifiedName QN__SECONDARY_TARGET_TOOL_COMMAND = new QualifiedName(QUALIFIER__COMMON, "secondaryTargetToolCommand");//$NON-NLS-1$
    private static final QualifiedName QN__SUPPRESSED_TOOLS = new QualifiedName(QUALIFIER__COMMON, "suppressedTools");//$NON-NLS-1$
    private static final QualifiedName QN__SUPPRESS_PREBUILD_STEPS = new QualifiedName(QUALIFIER__COMMON, "suppressPreBuildSteps");//$NON-NLS-1$
    private static final QualifiedName QN__SUPPRESS_POSTBUILD_STEPS = new QualifiedName(QUALIFIER__COMMON, "suppressPostBuildSteps");//$NON-NLS-1$

    private static final QualifiedName QN__BOUND_VARIABLE(String variable) { return new QualifiedName(QUALIFIER__BOUND_VARIABLE, variable); }
    private static final QualifiedName QN__ADDITIONAL_TOOL_FLAGS(String toolTag) { return new QualifiedName(QUALIFIER__ADDITIONAL_TOOL_FLAGS, toolTag); }
    private static final QualifiedName QN__SUPPRESSED_TOOL_FLAGS(String toolTag) { return new QualifiedName(QUALIFIER__SUPPRESSED_TOOL_FLAGS, toolTag); }

    /**
     * Group 1 is the first path segment, which is read as a project name, so
     * "${workspace_loc:/libA/src}" yields "libA". A slash must follow the name, so
     * "${workspace_loc:/libA}" alone does not match.
     */
    private static final Pattern PAT__CCS_EVAL_VAR = Pattern.compile("\\$\\{ccs_eval_var:/([^/]+)/");//$NON-NLS-1$
    private static final Pattern PAT__WORKSPACE_LOC = Pattern.compile("\\$\\{workspace_loc:/([^/]+)/");//$NON-NLS-1$

    /* the system.xml file */
    private final IFile systemFile;

    /* the project containing the system.xml file */
    private final IProject systemProject;

    /**
     * Insertion order follows the document, so the getters return configurations in file order.
     */
    private final Map<String, CoreConfiguration> coreConfigurationIndex = new LinkedHashMap<String, CoreConfiguration>();
    private final Map<String, MappingConfiguration> mappingConfigurationIndex = new LinkedHashMap<String, MappingConfiguration>();
    private final Map<String, ProjectConfiguration> projectConfigurationIndex = new LinkedHashMap<String, ProjectConfiguration>();

    /* this is a utility index to facilitate prompt retrieval of all project configurations associated with a certain project */
    private final Map<IProject, Set<ProjectConfiguration>> projectConfigurationsByProject = new HashMap<IProject, Set<ProjectConfiguration>>();

    /* list of user-specified build commands, as taken literally from system.xml */
    private final List<String> preBuildSteps = new LinkedList<String>();
    private final List<String> postBuildSteps = new LinkedList<String>();

    /* XML doc from which this instance is built */
    private DocumentBuilder docBuilder;
    private Document doc;

    /**
     * The project names are copied into a set that preserves insertion order.
     */
    public static class SystemProjectDescriptor
    {
        public final File systemFile;
        public final Set<String> projectNames = new LinkedHashSet<String>();
            
        private SystemProjectDescriptor(File systemFile, Set<String> projectNames)
        {
            this.systemFile = systemFile;
            if(projectNames != null) {
                this.projectNames.addAll(projectNames);
            }
        }
    }

    /* <cores> configuration entry */
    public class CoreConfiguration
    {
        public final String coreId;
        public final Set<String> contextIds;

        private CoreConfiguration(String coreId, Set<String> contextIds)
        {
            this.coreId = coreId;
            this.contextIds = contextIds;
        }

        @Override
        public int hashCode()
        {
            return coreId.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof CoreConfiguration))
                return false;
            CoreConfiguration other = (CoreConfiguration)obj;
            if (!coreId.equals(other.coreId))
                return false;
            return true;
        }

    }

    /* <contexts> configuration entry */
    public class MappingConfiguration
    {
        public final String id;
        public final String projectConfigurationId;

        private MappingConfiguration(String id, String projectConfigurationId)
        {
            this.id = id;
            this.projectConfigurationId = projectConfigurationId;
        }

        /**
         * Returns null when the id is unset or names no project configuration.
         */
        public ProjectConfiguration findProjectConfiguration()
        {
            return projectConfigurationIndex.get(projectConfigurationId);
        }

        @Override
        public int hashCode()
        {
            int code = id.hashCode();
            if(projectConfigurationId != null) {
                code ^= projectConfigurationId.hashCode();
            }
            return code;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof MappingConfiguration))
                return false;
            MappingConfiguration other = (MappingConfiguration)obj;
            if (!id.equals(other.id))
                return false;
            if (projectConfigurationId == null)
            {
                if (other.projectConfigurationId != null)
                    return false;
            }
            else if (!projectConfigurationId.equals(other.projectConfigurationId))
                return false;
            return true;
        }

    }

    /* <project> configuration entry */
    public class ProjectConfiguration
    {
        public final String id;
        public final IProject project;
        public final String configurationName;
        private final Map<String, String> bindings;

        private ProjectConfiguration(String id, IProject project, String configurationName, Map<String, String> bindings)
        {
            this.id = id;
            this.project = project;
            this.configurationName = configurationName;
            this.bindings = bindings;
        }

        /**
         * Identity is id plus configurationName; project and bindings are not part of it.
         */
        @Override
        public int hashCode()
        {
            int code = id.hashCode();
            if(configurationName != null) {
                code ^= configurationName.hashCode();
            }
            return code;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ProjectConfiguration))
                return false;
            ProjectConfiguration other = (ProjectConfiguration)obj;
            if (!id.equals(other.id))
                return false;
            if (configurationName == null)
            {
                if (other.configurationName != null)
                    return false;
            }
            else if (!configurationName.equals(other.configurationName))
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return MessageFormat.format("{0} [{1}]", project.getName(), configurationName); //$NON-NLS-1$
        }

        /**
         * This is a read-only view of the live map, not a copy.
         */
        public Map<String, String> getBindings()
        {
            return Collections.unmodifiableMap(bindings);
        }

        /**
         * Collects projects named in ${ccs_eval_var:/...} and ${workspace_loc:/...} references in
         * the raw, unexpanded binding values. getProject returns a handle whether or not such a
         * project exists.
         */
        public Set<IProject> findProjectReferences()
        {
            IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
            Set<IProject> references = new HashSet<IProject>();
            for(String binding : bindings.values()) {
                Matcher m = PAT__CCS_EVAL_VAR.matcher(binding);
                while(m.find()) {
                    references.add(wr.getProject(m.group(1)));
                }
                m = PAT__WORKSPACE_LOC.matcher(binding);
                while(m.find()) {
                    references.add(wr.getProject(m.group(1)));
                }
            }
            return references;
        }

        public IConfiguration resolveBuildConfiguration()
        {
            return resolveBuildConfiguration(ProjectCoreUtils.getActiveBuildConfiguration(systemProject));
        }

        public IConfiguration resolveBuildConfiguration(IConfiguration systemBuildConfiguration)
        {
            // null and "@match" both take the system configuration's name. This substitution
            // happens before the "@active" check, and any other name is looked up in the child
            // project as is.
            String configurationName = this.configurationName;
            if(configurationName == null || configurationName.equals(CONFIGURATION__MATCH)) {
                configurationName = systemBuildConfiguration.getName();
            }

            if(configurationName.equals(CONFIGURATION__ACTIVE)) {
                return ProjectCoreUtils.getActiveBuildConfiguration(project);
            }

            return ProjectCoreUtils.findBuildConfigurationByName(configurationName, project);
        }

        private Map<String, String> resolveBindings(IConfiguration systemConfiguration)
        {
            Map<String, String> resolvedBindings = new LinkedHashMap<String, String>();
            for(Map.Entry<String, String> e : bindings.entrySet()) {
                String variable = e.getKey();
                String value = e.getValue();
                resolvedBindings.put(variable, resolveBinding(variable, value, systemConfiguration));
            }

            return resolvedBindings;
        }

        private String resolveBinding(String variable, String value, IConfiguration systemBuildConfiguration)
        {
            // An IMPORT_FILE_ variable holds a single path. After macro expansion a blank value
            // gives "", and an absolute path becomes its URI. A relative path is resolved against
            // the system project. If no such member exists, the expanded text is returned
            // unchanged.
            if(variable.startsWith("IMPORT_FILE_")) { //$NON-NLS-1$
                value = ProjectCoreUtils.expandMacros(value, systemBuildConfiguration);
                if(value == null || (value = value.trim()).isEmpty()) return ""; //$NON-NLS-1$
                IPath resolvedPath = Path.fromOSString(value);
                if(resolvedPath.isAbsolute()) {
                    return ProjectCoreUtils.asURI(resolvedPath).toString();
                }

                IResource resolvedResource = systemProject.findMember(value);
                if(resolvedResource != null) {
                    return resolvedResource.getLocationURI().toString();
                }
                
                return value;
            }
            else {
                // Multi-valued bindings are kept as one string joined by "||". Each entry is
                // macro-expanded on its own and the list is joined again, so "a||b" becomes ["a",
                // "b"] and then "a||b" with each part expanded. String.split drops trailing empty
                // strings, so "a||" comes back as "a".
                List<String> listValue = Arrays.asList(value.split("\\|\\|"));
                listValue = ProjectCoreUtils.expandMacros(listValue, systemBuildConfiguration);
                StringBuilder sb = new StringBuilder();
                for(String entry : listValue) {
                    sb.append(entry + "||"); //$NON-NLS-1$
                }
                // This removes the "||" added after the last entry, so ["x", "y"] gives "x||y||"
                // (6 chars) and then "x||y". If the list is empty the builder is empty, and
                // setLength(-2) would throw without the guard.
                if(sb.length() >= 2) {
                    sb.setLength(sb.length() - 2);
                }
                return sb.toString();
            }
        }

        /**
         * Macros are expanded against the given system build configuration. A CoreException is
         * logged, and the properties already written stay set.
         */
        public void applyBindings(IConfiguration buildConfiguration)
        {
            try {
                Map<String, String> resolvedBindings = resolveBindings(buildConfiguration);
                for(Map.Entry<String, String> e : resolvedBindings.entrySet()) {
                    project.setPersistentProperty(QN__BOUND_VARIABLE(e.getKey()), e.getValue());
                }

                // The hash of the resolved map is persisted so that a rebuild is only requested
                // when the resolved values differ from the last applied set. The bound variables
                // above are written on every call, before this check.
                int currentAppliedBindingsHashcode = resolvedBindings.hashCode();

                String lastAppliedBindingsHashcode = project.getPersistentProperty(QN__APPLIED_BINDINGS_HASHCODE);
                if(lastAppliedBindingsHashcode != null && Integer.parseInt(lastAppliedBindingsHashcode) == currentAppliedBindingsHashcode) {
                    return;
                }
                project.setPersistentProperty(QN__APPLIED_BINDINGS_HASHCODE, Integer.toString(currentAppliedBindingsHashcode));

                // The argument is the system's build configuration. It selects which configuration
                // of the child project gets marked for rebuild.
                resolveBuildConfiguration(buildConfiguration).setRebuildState(true);
            }
            catch (CoreException cx) {
                ProjectCorePlugin.log(cx);
            }
        }

        public void suppressPreBuildSteps(Boolean suppress)
        {
            SystemProjectSettings.suppressPreBuildSteps(project, suppress);
        }

        public void suppressPostBuildSteps(Boolean suppress)
        {
            SystemProjectSettings.suppressPostBuildSteps(project, suppress);
        }

        public void setSuppressedTools(ITool[] tools)
        {
            SystemProjectSettings.setSuppressedTools(project, tools);
        }

        public void setAdditionalToolFlags(String toolTag, String[] flags)
        {
            SystemProjectSettings.setAdditionalToolFlags(project, toolTag, flags);
        }

        public void setSuppressedToolFlags(String toolTag, String[] flags)
        {
            SystemProjectSettings.setSuppressedToolFlags(project, toolTag, flags);
        }

        public void setBuildArtifactOverride(String override)
        {
            SystemProjectSettings.setBuildArtifactOverride(project, override);
        }

        public void setAdditionalBuildArtifactDependencies(IPath[] dependencies)
        {
            SystemProjectSettings.setAdditionalBuildArtifactDependencies(project, dependencies);
        }
    }

    public static boolean isContextsProject(IProject project)
    {
        if(findContextsFile(project) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the project has no accessible system.xml. A load failure is logged and the
     * instance is returned with whatever was read before the failure.
     */
    public static SystemProjectSettings loadSystemProjectSettings(IProject project)
    {
        IFile systemFile = findSystemFile(project);
        if(systemFile == null) {
            return null;
        }

        SystemProjectSettings sps = new SystemProjectSettings(systemFile);
        try {
            sps.load();
        }
        catch(Exception x) {
            ProjectCorePlugin.log(x);
        }
        return sps;
    }

    /**
     * The given text replaces the contents of system.xml, but contexts.xml is still read from
     * disk. Parse errors propagate to the caller.
     */
    public static SystemProjectSettings loadSystemProjectSettings(IProject project, String xmlContent) throws Exception
    {
        IFile systemFile = findSystemFile(project);
        if(systemFile == null) {
            return null;
        }

        SystemProjectSettings sps = new SystemProjectSettings(systemFile);
        sps.load(xmlContent);
        return sps;
    }

    public static SystemProjectDescriptor quickParse(IFile systemFile)
    {
        if(systemFile == null || !systemFile.isAccessible()) return null;
        return quickParse(systemFile.getLocation().toFile());
    }

    /**
     * Reads only the name attribute of top-level <project> elements. An element without one adds
     * null to the set. Missing, empty or unparsable files give null.
     */
    public static SystemProjectDescriptor quickParse(File systemFile)
    {
        if(systemFile == null || systemFile.length() == 0) return null;

        try {
            DocumentBuilder docBuilder = createDocumentBuilder();
            Document doc = docBuilder.parse(systemFile);

            Element root = doc.getDocumentElement();
            if(root == null) return null;

            Set<String> projectNames = new LinkedHashSet<String>();
            NodeList nodes = root.getChildNodes();
            for(int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if("project".equals(node.getNodeName())) { //$NON-NLS-1$
                    projectNames.add(getStringAttribute(node, "name"));//$NON-NLS-1$
                }
            }

            return new SystemProjectDescriptor(systemFile, projectNames);
        }
        catch(Exception x) {
            ProjectCorePlugin.log(x);
        }

        return null;
    }

    public static IFile findSystemFile(IProject project)
    {
        if(project == null) return null;

        IFile systemFile = project.getFile(SYSTEM_SETTINGS_FILE_NAME);
        if(systemFile == null || !systemFile.isAccessible()) return null;
        return systemFile;
    }

    public static File findSystemFile(URI locationURI)
    {
        if(locationURI == null) return null;

        // new File(URI) accepts only hierarchical file: URIs and throws IllegalArgumentException
        // otherwise.
        File systemFile = new File(new File(locationURI), SYSTEM_SETTINGS_FILE_NAME);
        if(systemFile == null || !systemFile.isFile()) return null;
        return systemFile;
    }

    public static IFile findContextsFile(IProject project)
    {
        // Only CCS or system projects can have a contexts.xml.
        if(!ProjectCoreUtils.isCCSProject(project) && !ProjectCoreUtils.isSystemProject(project)) return null;

        IFile contextsFile = project.getFile(CONTEXTS_FILE_NAME);
        if(contextsFile == null || !contextsFile.isAccessible()) return null;
        return contextsFile;
    }

    /**
     * Each value is split on "||". After a CoreException the entries gathered so far are returned.
     */
    public static Map<String, List<String>> getBoundVariableValues(IProject childProject)
    {
        Map<String, List<String>> boundVariables = new LinkedHashMap<String, List<String>>();

        try {
            for(Map.Entry<QualifiedName, String> e : childProject.getPersistentProperties().entrySet()) {
                if(!QUALIFIER__BOUND_VARIABLE.equals(e.getKey().getQualifier())) continue;
                String value = e.getValue();
                if(value != null) {
                    boundVariables.put(e.getKey().getLocalName(), Arrays.asList(value.split("\\|\\|")));//$NON-NLS-1$
                }
            }

            return boundVariables;
        }
        catch (CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return boundVariables;
    }

    /**
     * Returns null when the variable was never bound or the property can't be read.
     */
    public static List<String> findBoundVariableValue(String variable, IProject childProject)
    {
        try {
            String value = childProject.getPersistentProperty(QN__BOUND_VARIABLE(variable));
            if(value == null) return null;
            return Arrays.asList(value.split("\\|\\|"));//$NON-NLS-1$
        }
        catch (CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void cacheSystemProjectValidator(IProject systemProject, SystemProjectValidator validator)
    {
        try {
            systemProject.setSessionProperty(QN__SYSTEM_PROJECT_VALIDATOR, validator);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static SystemProjectValidator retrieveSystemProjectValidator(IProject systemProject)
    {
        try {
            return (SystemProjectValidator)systemProject.getSessionProperty(QN__SYSTEM_PROJECT_VALIDATOR);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void suppressPreBuildSteps(IProject project, Boolean suppress)
    {
        try {
            project.setSessionProperty(QN__SUPPRESS_PREBUILD_STEPS, suppress);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static boolean shouldSuppressPreBuildSteps(IProject project)
    {
        try {
            Object suppressPreBuildSteps = project.getSessionProperty(QN__SUPPRESS_PREBUILD_STEPS);
            // Only Boolean.TRUE counts; a null or unset property reads as false.
            if(suppressPreBuildSteps == Boolean.TRUE) return true;
            return false;
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return false;
    }

    public static void suppressPostBuildSteps(IProject project, Boolean suppress)
    {
        try {
            project.setSessionProperty(QN__SUPPRESS_POSTBUILD_STEPS, suppress);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static boolean shouldSuppressPostBuildSteps(IProject project)
    {
        try {
            Object suppressPostBuildSteps = project.getSessionProperty(QN__SUPPRESS_POSTBUILD_STEPS);
            if(suppressPostBuildSteps == Boolean.TRUE) return true;
            return false;
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return false;
    }

    public static void setSuppressedTools(IProject project, ITool[] tools)
    {
        try {
            project.setSessionProperty(QN__SUPPRESSED_TOOLS, tools);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    /**
     * These getters cast the stored session value, and they return null when it is unset or
     * unreadable.
     */
    public static ITool[] getSuppressedTools(IProject project)
    {
        try {
            return (ITool[])project.getSessionProperty(QN__SUPPRESSED_TOOLS);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void setAdditionalToolFlags(IProject project, String toolTag, String[] flags)
    {
        try {
            project.setSessionProperty(QN__ADDITIONAL_TOOL_FLAGS(toolTag), flags);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static String[] getAdditionalToolFlags(IProject project, String toolTag)
    {
        try {
            return (String[])project.getSessionProperty(QN__ADDITIONAL_TOOL_FLAGS(toolTag));
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void setSuppressedToolFlags(IProject project, String toolTag, String[] flags)
    {
        try {
            project.setSessionProperty(QN__SUPPRESSED_TOOL_FLAGS(toolTag), flags);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static String[] getSuppressedToolFlags(IProject project, String toolTag)
    {
        try {
            return (String[])project.getSessionProperty(QN__SUPPRESSED_TOOL_FLAGS(toolTag));
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void setBuildArtifactOverride(IProject project, String override)
    {
        try {
            project.setSessionProperty(QN__BUILD_ARTIFACT_OVERRIDE, override);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static String getBuildArtifactOverride(IProject project)
    {
        try {
            return (String)project.getSessionProperty(QN__BUILD_ARTIFACT_OVERRIDE);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void setAdditionalBuildArtifactDependencies(IProject project, IPath[] dependencies)
    {
        try {
            project.setSessionProperty(QN__ADDITIONAL_BUILD_ARTIFACT_DEPENDENCIES, dependencies);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static IPath[] getAdditionalBuildArtifactDependencies(IProject project)
    {
        try {
            return (IPath[])project.getSessionProperty(QN__ADDITIONAL_BUILD_ARTIFACT_DEPENDENCIES);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    public static void setSecondaryTargetToolCommand(IProject project, String command)
    {
        try {
            project.setSessionProperty(QN__SECONDARY_TARGET_TOOL_COMMAND, command);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    public static String getSecondaryTargetToolCommand(IProject project)
    {
        try {
            return (String)project.getSessionProperty(QN__SECONDARY_TARGET_TOOL_COMMAND);
        }
        catch(CoreException cx) {
            ProjectCorePlugin.log(cx);
        }

        return null;
    }

    private SystemProjectSettings(IFile systemFile)

    {
        this.systemFile = systemFile;
        this.systemProject = systemFile.getProject();
    }

    private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        /* external entities and DTDs are never resolved while reading the settings files */
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);//$NON-NLS-1$
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//$NON-NLS-1$
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);//$NON-NLS-1$
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    private synchronized void load() throws Exception
    {
        coreConfigurationIndex.clear();
        mappingConfigurationIndex.clear();
        projectConfigurationIndex.clear();
        doc = null;

        // A single builder is reused for contexts.xml and system.xml, and it is reset between
        // loads.
        if(docBuilder == null) {
            docBuilder = createDocumentBuilder();
        }
        else {
            docBuilder.reset();
        }

        // Contexts must be loaded before system.xml. loadContexts seeds mappingConfigurationIndex
        // with placeholder entries that have no project configuration, and loadSystem then
        // overwrites them by id. Its result also decides whether system.xml maps through <context>
        // or <core> elements.
        boolean useContexts = loadContexts();

        /* an empty system.xml is skipped */
        File xmlFile = systemFile.getLocation().toFile();
        // An empty system.xml is skipped, so doc stays null and only the contexts are loaded.
        if(xmlFile.length() != 0) {
            doc = docBuilder.parse(xmlFile);

            loadSystem(useContexts);
        }
    }

    private synchronized void load(String xmlContent) throws Exception
    {
        coreConfigurationIndex.clear();
        mappingConfigurationIndex.clear();
        projectConfigurationIndex.clear();
        doc = null;

        if(docBuilder == null) {
            docBuilder = createDocumentBuilder();
        }
        else {
            docBuilder.reset();
        }

        boolean useContexts = loadContexts();

        // Empty content leaves only the contexts loaded, and doc stays null.
        if(xmlContent.isEmpty()) return;
        doc = docBuilder.parse(new InputSource(new StringReader(xmlContent)));
        loadSystem(useContexts);
    }

    private synchronized boolean loadContexts() throws SAXException, IOException
    {
        /* a missing or empty contexts.xml means no contexts are used */
        IFile contextsFile = findContextsFile(systemProject);
        if(contextsFile == null || contextsFile.getLocation().toFile().length() == 0) return false;

        Document contextsDoc = docBuilder.parse(contextsFile.getLocation().toFile());

        Element root = contextsDoc.getDocumentElement();
        if(root == null) return false;

        NodeList coreNodes = root.getChildNodes();
        for(int i = 0; i < coreNodes.getLength(); i++) {
            Node node = coreNodes.item(i);
            if(!"core".equals(node.getNodeName())) continue;

            String coreId = getStringAttribute(node, "id");//$NON-NLS-1$
            Set<String> contextIds = new LinkedHashSet<String>();

            NodeList contextNodes = node.getChildNodes();
            for(int j = 0; j < contextNodes.getLength(); j++) {
                Node contextNode = contextNodes.item(j);
                if(!"context".equals(contextNode.getNodeName())) continue;

                String id = getStringAttribute(contextNode, "id");//$NON-NLS-1$
                // A context id is indexed only the first time it appears. A repeat under a later
                // core is left out of that core's set as well.
                if(id != null && !mappingConfigurationIndex.containsKey(id)) {
                    contextIds.add(id);
                    mappingConfigurationIndex.put(id, new MappingConfiguration(id, null));
                }
            }

            // Cores that gain no new context ids are not indexed at all.
            if(!contextIds.isEmpty()) {
                coreConfigurationIndex.put(coreId, new CoreConfiguration(coreId, contextIds));
            }
        }

        return true;
    }

    private synchronized void loadSystem(boolean useContexts)
    {
        Element root = doc.getDocumentElement();
        if(root == null) return;

        IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();

        NodeList nodes = root.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            String mappingTag = useContexts ? "context" : "core";
            if(mappingTag.equals(node.getNodeName())) {
                String id = getStringAttribute(node, "id");//$NON-NLS-1$
                String project = getStringAttribute(node, "project");//$NON-NLS-1$

                // A mapping without an id or project is ignored. A later mapping with the same id
                // replaces the earlier one, including a placeholder from contexts.xml.
                if(id != null && project != null) {
                    mappingConfigurationIndex.put(id, new MappingConfiguration(id, project));
                }
                continue;
            }

            if("project".equals(node.getNodeName())) {//$NON-NLS-1$
                String id = getStringAttribute(node, "id");//$NON-NLS-1$
                String name = getStringAttribute(node, "name");//$NON-NLS-1$
                String configuration = getStringAttribute(node, "configuration");//$NON-NLS-1$

                Map<String, String> bindings = new LinkedHashMap<String, String>();
                for(int j = 0; j < node.getChildNodes().getLength(); j++) {
                    Node childNode = node.getChildNodes().item(j);
                    if(childNode.getNodeName().equals("bind")) {//$NON-NLS-1$
                        String variable = getStringAttribute(childNode, "variable");
                        String value = getStringAttribute(childNode, "value");

                        // Variables and values are trimmed, and a binding left blank on either
                        // side is not recorded.
                        if(variable == null || (variable = variable.trim()).isEmpty()) continue;
                        if(value == null || (value = value.trim()).isEmpty()) continue;
                        bindings.put(variable, value);
                    }
                }

                // A project entry lacking id, name or configuration is dropped with its bindings.
                // A later entry with the same id replaces the earlier one in
                // projectConfigurationIndex.
                if(id != null && name != null && configuration != null) {
                    IProject project = wr.getProject(name);

                    ProjectConfiguration projectConfiguration = new ProjectConfiguration(id, project, configuration, bindings);

                    projectConfigurationIndex.put(id, projectConfiguration);

                    Set<ProjectConfiguration> projectConfigurationsForProject = projectConfigurationsByProject.get(project);
                    if(projectConfigurationsForProject == null) {
                        // Membership uses ProjectConfiguration.equals, which means id plus
                        // configurationName.
                        projectConfigurationsByProject.put(project, projectConfigurationsForProject = new HashSet<ProjectConfiguration>());
                    }
                    projectConfigurationsForProject.add(projectConfiguration);
                }
                continue;
            }

            if("preBuildSteps".equals(node.getNodeName())) {//$NON-NLS-1$
                loadBuildSteps(node, preBuildSteps);
            }
            else if("postBuildSteps".equals(node.getNodeName())) {//$NON-NLS-1$
                loadBuildSteps(node, postBuildSteps);
            }
        }
    }

    /**
     * Commands are kept verbatim, without trimming. Steps without a command attribute are skipped.
     */
    private void loadBuildSteps(Node parentNode, List<String> out_steps)
    {
        NodeList childNodes = parentNode.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if(!"step".equals(childNode.getNodeName())) continue;//$NON-NLS-1$

            String command = getStringAttribute(childNode, "command");//$NON-NLS-1$
            if(command == null) continue;
            out_steps.add(command);
        }
    }

    public IFile getSystemFile()
    {
        return systemFile;
    }

    public IProject getSystemProject()
    {
        return systemProject;
    }

    /**
     * Each call returns a read-only copy, so later loads don't change a set already handed out.
     */
    public Set<CoreConfiguration> getCoreConfigurations()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<CoreConfiguration>(coreConfigurationIndex.values()));
    }

    public Set<MappingConfiguration> getMappingConfigurations()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<MappingConfiguration>(mappingConfigurationIndex.values()));
    }

    public Set<ProjectConfiguration> getProjectConfigurations()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<ProjectConfiguration>(projectConfigurationIndex.values()));
    }

    public Set<ProjectConfiguration> findProjectConfigurations(IProject project)
    {
        Set<ProjectConfiguration> configurations = projectConfigurationsByProject.get(project);
        // Returns null, not an empty set, for a project that has no configuration.
        if(configurations == null) return null;
        return Collections.unmodifiableSet(configurations);
    }

    /**
     * The project name serves as the id, there are no bindings, and the result is not added to any
     * index.
     */
    public ProjectConfiguration createImplicitProjectConfiguration(IProject project, String buildConfigurationName)
    {
        return new ProjectConfiguration(project.getName(), project, buildConfigurationName, Collections.<String, String>emptyMap());
    }

    public List<String> getPreBuildSteps()
    {
        return Collections.unmodifiableList(preBuildSteps);
    }

    public List<String> getPostBuildSteps()
    {
        return Collections.unmodifiableList(postBuildSteps);
    }

    /**
     * Only element nodes have an attribute map; for other node types getAttributes() returns null.
     * Callers therefore pass only nodes already matched by element name. A missing attribute
     * yields null, not "".
     */
    private static String getStringAttribute(Node node, String name)
    {
        Node attr = node.getAttributes().getNamedItem(name);
        if(attr == null) return null;
        return attr.getNodeValue();
    }

    public Set<ProjectConfiguration> getUnmappedProjectConfigurations()
    {
        // Configurations are removed by equals. A mapping with no project configuration yields
        // null and removes nothing.
        Set<ProjectConfiguration> libraryConfigs = new LinkedHashSet<ProjectConfiguration>(projectConfigurationIndex.values());
        for(MappingConfiguration mc : mappingConfigurationIndex.values()) {
            libraryConfigs.remove(mc.findProjectConfiguration());
        }
        return Collections.unmodifiableSet(libraryConfigs);
    }
    
    public MappingConfiguration findMappingConfiguration(String id)
    {
    	return mappingConfigurationIndex.get(id);
    }
    
    /**
     * With contexts, this follows core, then its context ids, then project configurations.
     * Otherwise the core id is looked up directly as a mapping id. Unresolved entries are skipped,
     * and the list is empty when nothing matches.
     */
    public List<IProject> getMappedProjects(String coreId)
    {
    	List<IProject> result = new ArrayList<IProject>();
    	
    	CoreConfiguration coreConfig = coreConfigurationIndex.get(coreId);
    	if(coreConfig != null) {
    		for(String contextId : coreConfig.contextIds) {
    			MappingConfiguration mappingConfig = mappingConfigurationIndex.get(contextId);
    			if(mappingConfig != null && mappingConfig.findProjectConfiguration() != null) {
    				result.add(mappingConfig.findProjectConfiguration().project);
    			}
    		}
    		
    		return result;
    	}
    	
    	// possibly it's one level (system.xml)
    	MappingConfiguration mappingConfig = mappingConfigurationIndex.get(coreId);
    	if(mappingConfig != null && mappingConfig.findProjectConfiguration() != null) {
			result.add(mappingConfig.findProjectConfiguration().project);
		}
    	
    	return result;
    }
}
