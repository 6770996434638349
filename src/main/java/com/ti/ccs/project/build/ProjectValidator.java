/*
 * Checks one managed-build configuration of a project before a build and records each problem as a
 * problem marker on the project or on a resource. run first clears the project's problem markers
 * and refreshes the project model, then works through a fixed sequence: the CCS version and
 * variant tags, the device, any system-project validator, linked resources, the codegen tool and
 * its version, the hex utility, referenced products, required path variables, build variables in
 * tool options, the preprocessor mode, build delegates, and referenced projects. Warnings only
 * create markers, while errors also go into a ValidationStatus, and most error checks return at
 * once so later checks are skipped. Policies kept in project-scoped preferences decide whether CCS
 * version problems are warnings or errors and whether exact compiler and product versions are
 * required. Callers either use the static validate entry point or construct an instance and call
 * run, which does all of the work.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.ISAFamily;
import com.ti.ccs.project.model.ProjectStateMonitor;
import com.ti.ccs.project.options.PreprocOptionApplicabilityCalculator;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ConfigurationSettings;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.project.settings.SystemProjectSettings;
import com.ti.ccs.project.tools.CodegenToolDescriptor;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.cdtvariables.CdtVariableStatus;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.MbsMacroSupplier;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;

@SuppressWarnings("deprecation")
public class ProjectValidator
{
    /**
     * Rule policy for version checks: STRICT makes any mismatch between the requested and the
     * installed compiler or product version an error, while FLEXIBLE lets run accept a substitute
     * and judge it by compatibility instead.
     */
    public enum RuleBasedValidationPolicy
    {
        /**
         * Only these two constants exist, and each maps to exactly one lowercase preference string
         * through the constants declared below.
         */
        STRICT, FLEXIBLE;

        /**
         * Persisted spellings stored in the project preference node; fromString compares against
         * them case-sensitively, so any other casing is not recognised.
         */
        public final static String STR__STRICT = "strict"; //$NON-NLS-1$
        public final static String STR__FLEXIBLE = "flexible"; //$NON-NLS-1$

        /**
         * Trims the input and matches it exactly against the two stored spellings, so " strict "
         * gives STRICT but "Strict" gives null. A null, blank or unknown string gives null, and
         * because callers compare the result with ==, null behaves like neither STRICT nor
         * FLEXIBLE in those checks.
         */
        public static RuleBasedValidationPolicy fromString(String name) {
            if (name == null
                || (name = name.trim()).length() == 0)
            {
                return null;
            }

            // The trim on the null check above has already replaced name, so these comparisons see
            // the trimmed text.
            if (STR__STRICT.equals(name)) {
                return STRICT;
            }
            else if (STR__FLEXIBLE.equals(name)) {
                return FLEXIBLE;
            }
            else {
                return null;
            }
        }

        /**
         * Returns the stored lowercase spelling rather than the constant name, so that
         * fromString(toString()) gives back the same constant; the preference getters rely on this
         * when they pass a default value through the preference store.
         */
        public String toString() {
            if (ProjectValidator.RuleBasedValidationPolicy.STRICT == this) {
                return STR__STRICT;
            }
            else if (ProjectValidator.RuleBasedValidationPolicy.FLEXIBLE == this) {
                return STR__FLEXIBLE;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Condition policy for the CCS version and variant checks in run: WARNING only marks the
     * project, while ERROR marks it with error severity, adds an error status and stops validation
     * at that point.
     */
    public enum ConditionBasedValidationPolicy
    {
        ERROR, WARNING;

        /**
         * Stored spellings for this policy, written and read by the preference helpers at the end
         * of the class.
         */
        public final static String STR__ERROR = "error"; //$NON-NLS-1$
        public final static String STR__WARNING = "warning"; //$NON-NLS-1$

        /**
         * Same parsing rules as the rule policy: the input is trimmed and matched
         * case-sensitively, and null, blank or unknown text gives null. An example is " warning"
         * giving WARNING and "WARN" giving null.
         */
        public static ConditionBasedValidationPolicy fromString(String name) {
            if (name == null
                || (name = name.trim()).length() == 0)
            {
                return null;
            }

            if (STR__ERROR.equals(name)) {
                return ERROR;
            }
            else if (STR__WARNING.equals(name)) {
                return WARNING;
            }
            else {
                return null;
            }
        }

        /**
         * Gives the persisted lowercase form so the preference getters can pass it as the default
         * and have it parsed back by fromString.
         */
        public String toString() {
            if (ProjectValidator.ConditionBasedValidationPolicy.ERROR == this) {
                return STR__ERROR;
            }
            else if (ProjectValidator.ConditionBasedValidationPolicy.WARNING == this) {
                return STR__WARNING;
            }
            else {
                return null;
            }
        }
    }

    /**
     * MultiStatus that keeps its own code equal to the highest child severity seen so far and
     * takes its message from the first child that reached that severity. run returns it directly,
     * so its severity and message summarise the most serious problem that was recorded.
     */
    protected class ValidationStatus
    extends MultiStatus
    {
        public ValidationStatus()
        {
            // Starts with OK code, an empty message and no exception, so a run that records
            // nothing returns an OK status with no children.
            super("com.ti.ccs.project", IStatus.OK, new String(), null);
        }

        /**
         * Adds an ERROR child with the given message and returns this, so a caller can record a
         * failure and return it in one statement.
         */
        public IStatus fail(String errorMessage)
        {
            add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, errorMessage, null));
            return this;
        }

        /**
         * The parent add already merges severity; this override also moves the code and message to
         * the new child when it is strictly more severe. Example: adding WARNING "a" gives code 2
         * and message "a", then ERROR "b" gives code 4 and message "b", and a later ERROR "c"
         * leaves both unchanged because 4 is not greater than 4.
         */
        @Override
        public void add(IStatus status)
        {
            super.add(status);
            if (status.getSeverity() > getCode()) {
                setCode(status.getSeverity());
                setMessage(status.getMessage());
            }
        }
    }

    /**
     * Project that owns the configuration; every marker created directly in run is attached here,
     * and its preference node holds the validation policies.
     */
    private final IProject project;
    /**
     * Configuration under validation. The three-argument validateBuildVariables reads this field
     * rather than its overload parameter to find the compiler and linker tools and the products.
     */
    private final IConfiguration configuration;
    /**
     * Per-configuration settings that supply the effective and own product references and the
     * required path variables.
     */
    private final ConfigurationSettings settings;

    /**
     * Returns CANCEL_STATUS rather than OK for a null configuration, so callers can tell "nothing
     * to validate" apart from "validated without errors".
     */
    public static IStatus validate(IConfiguration configuration)
    throws CoreException
    {
        if (configuration == null) return Status.CANCEL_STATUS; // not applicable

        return new ProjectValidator(configuration).run();
    }

    /**
     * Requires a non-null configuration, because its owner's project is dereferenced at once; the
     * settings instance is obtained here, once, for use throughout run.
     */
    public ProjectValidator(IConfiguration configuration)
    {
        this.project = configuration.getOwner().getProject();
        this.configuration = configuration;
        this.settings = ConfigurationSettings.getInstance(configuration);
    }

    /**
     * Returns the accumulated status. ERROR severity means some blocking check failed, and in most
     * cases run returned right after creating that check's marker. Warning markers are not added
     * to the status; only statuses from the system-project validator and the build delegates can
     * bring warnings into it. Markers are deleted at the start, so after each run the markers on
     * the project reflect only this run's findings.
     */
    public IStatus run()
    throws CoreException
    {
        /********************************************************************/
        /* Ensure changes in project's state have been reflected properly
         * in the underlying model.                                         */

        project.deleteMarkers("com.ti.ccs.project.problemmarker", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$

        // Runs after the marker purge and before any setting is read, so the device, tags,
        // products and tools queried below come from an up-to-date model rather than from stale
        // state.
        ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

        /********************************************************************/

        ValidationStatus status = new ValidationStatus();

        // May be null. The device check further down separates "no device configured" from "a
        // device id is configured but not recognised".
        Device device = ProjectCoreUtils.getDevice(project);

        // The variant tag names the CCS product that wrote the project, and the version tag names
        // its version.
        String ccsVariantTag = ProjectSettings.INSTANCE.getCCSVariantTag(project);
        Version ccsVersionTag = ProjectSettings.INSTANCE.getCCSVersionTag(project);
        // The version recorded in the build configuration can be newer than the project tag;
        // taking the newer of the two means that, for example, a project tag of 5.1 with an MBS
        // tag of 5.3 is checked as 5.3.
        Version mbsVersionTag = ProjectCoreUtils.getCCSMBSVersionTag(configuration);
        if (ccsVersionTag.isOlderThan(mbsVersionTag)) ccsVersionTag = mbsVersionTag;

        // Same product variant as the running CCS: the project is only a problem if the running
        // CCS_VERSION is older than the version that last saved it.
        if (ProjectSettings.composeCurrentCCSVariantTag().equals(ccsVariantTag)) {
            if (ProjectSettings.CCS_VERSION.isOlderThan(ccsVersionTag)) {
                // Warning by default; only an ERROR policy escalates the marker and makes this
                // check stop validation.
                int severity = IMarker.SEVERITY_WARNING;
                ConditionBasedValidationPolicy policy = getCCSVersionValidationPolicy(project);
                if (policy == ConditionBasedValidationPolicy.ERROR) {
                    severity = IMarker.SEVERITY_ERROR;
                }

                // get cross-product-adjusted version
                Version ccsVersionTag_adjusted = ProjectSettings.getAdjustedCCSVersion(ccsVersionTag, ccsVariantTag);

                // The marker is created for either severity, but only the error case below also
                // records a status and returns.
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, severity);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_project);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_ccsVersionTooOld, ccsVersionTag_adjusted));

                if (severity == IMarker.SEVERITY_ERROR) {
                    status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0,
                                                              NLS.bind(ProjectCoreMessages.makefileGenerator_msg_ccsVersionTooOld, ccsVersionTag_adjusted),
                                                              null));
                    // Returning here skips every later check, so a project saved by a newer CCS
                    // with an ERROR policy reports only this one problem.
                    return status;
                }
            }
        }
        else { // project was created by a different CCS product
            // Project written by a different CCS variant; only variants whose extracted numeral is
            // above 50 are reported, and the others pass this check silently.
            int ccsVariantTagNumeral = ProjectSettings.extractCCSVariantNumeral(ccsVariantTag);
            if (50 < ccsVariantTagNumeral) { // if incompatible project
                // Same warning-or-error escalation as the same-variant branch above, driven by the
                // same policy preference.
                int severity = IMarker.SEVERITY_WARNING;
                ConditionBasedValidationPolicy policy = getCCSVersionValidationPolicy(project);
                if (policy == ConditionBasedValidationPolicy.ERROR) {
                    severity = IMarker.SEVERITY_ERROR;
                }

                // get cross-product-adjusted version
                Version ccsVersionTag_adjusted = ProjectSettings.getAdjustedCCSVersion(ccsVersionTag, ccsVariantTag);
                // The variant's display name goes into the message together with the cross-product
                // adjusted version.
                String ccsVariantTagName = ProjectSettings.extractCCSVariantName(ccsVariantTag);

                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, severity);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_project);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(
                                                              ProjectCoreMessages.makefileGenerator_msg_ccsVariantTooOld,
                                                              ccsVersionTag_adjusted, ccsVariantTagName));

                // Only the ERROR policy records a status and ends validation; with a warning the
                // checks continue.
                if (severity == IMarker.SEVERITY_ERROR) {
                    status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0,
                                                              NLS.bind(
                                                                       ProjectCoreMessages.makefileGenerator_msg_ccsVariantTooOld,
                                                                       ccsVersionTag_adjusted, ccsVariantTagName),
                                                              null));
                    return status;
                }
            }
        }

        // Raw device id from the project settings; it can be present even when no Device object
        // could be resolved for it.
        String deviceConfigurationId = ProjectCoreUtils.getDeviceId(project);

        // A configured but unresolvable device is always an error whatever the policies say; a
        // project with neither a device nor an id passes on.
        if (device == null
            && deviceConfigurationId != null)
        {
            IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_project);
            marker.setAttribute(IMarker.MESSAGE, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deviceNotRecognized,
                                                                                                                      deviceConfigurationId));

            status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deviceNotRecognized,
                                                                                                                                                    deviceConfigurationId),
                                                                                                                                            null));
            return status;
        }

        // system projects have their own validator
        if (ProjectCoreUtils.isSystemProject(project)) {
            // A system project without a registered validator simply skips this step.
            SystemProjectValidator systemProjectValidator = SystemProjectSettings.retrieveSystemProjectValidator(project);
            if (systemProjectValidator != null) {
                // The system validator's whole status, warnings included, is merged, but only an
                // ERROR result ends validation here.
                status.add(systemProjectValidator.run());
                if (status.getSeverity() == IStatus.ERROR) {
                    return status;
                }
            }
        }

        /* check that all requirements are met */
        {
            // Effective product references for this configuration; the dangling-link visitor, the
            // product loop and the shadowing check all iterate over them.
            final Set<ProductReference> products = settings.getProducts();

            // Products declared by the project itself; any of these missing from the effective set
            // is reported later as shadowed.
            final Set<ProductReference> ownProducts = settings.getOwnProducts();

            // One-element array so that the anonymous visitor below can increment a counter; a
            // plain local captured by an inner class could not be reassigned.
            final int[] unresolvedLinkedBuildableFiles = new int[1]; // number of linked buildable files that cannot be resolved

            // Parse-through the project for locating files that have
            // path variables referencing locations outside project scope.
            project.accept(new IResourceVisitor()
            {
                // Only linked, non-virtual resources are examined. Buildable ones whose target
                // cannot be found are counted, and every linked resource's raw location is checked
                // against each product's deprecated path variables. Descent stops at files, since
                // they have no children to visit.
                public boolean visit(IResource resource)
                throws CoreException
                {
                    if (resource.isLinked()
                        && !resource.isVirtual())
                    {
                        if (ProjectCoreUtils.isBuildableResource(resource)) {
                            // A null location means the link's path could not be resolved at all;
                            // the next branch covers a path that resolves to a file that does not
                            // exist or is not a file URI.
                            if (resource.getLocation() == null) { // dangling link
                                ++unresolvedLinkedBuildableFiles[0];
                            }
                            else {
                                File file = URIUtil.toFile(resource.getLocationURI());
                                if (file == null || !file.exists()) { // dangling link
                                    ++unresolvedLinkedBuildableFiles[0];
                                }
                            }
                        }

                        // References whose product is not resolved are skipped, because only a
                        // resolved product can supply its deprecated-variable mapping.
                        for (ProductReference productRef : products) {
                            IProduct product = productRef.getProduct();
                            if (product == null) {
                                continue;
                            }

                            // Each entry maps a deprecated variable to its replacement or to null;
                            // when a replacement exists, the message with help text names it.
                            for (Map.Entry<String, String> e: product.getDeprecatedVariableMapping(false).entrySet()) {
                                String deprecatedVariable = e.getKey();
                                String replacementVariable = e.getValue();

                                String message = NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedPathVariable,
                                                                                                                           deprecatedVariable);
                                if (replacementVariable != null) {
                                    message = NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedPathVariable_withHelp,
                                                                                                                                deprecatedVariable,
                                                                                                                                replacementVariable);
                                }

                                // A prefix test on the unresolved raw location: a link written as
                                // "OLD_ROOT/src/a.c" is flagged for a deprecated variable
                                // "OLD_ROOT". The helper createMarker is used so that the same
                                // warning coming from two products is not duplicated on the
                                // resource.
                                if (resource.getRawLocation().toString().startsWith(deprecatedVariable))
                                {
                                    createMarker(resource, IMarker.SEVERITY_WARNING,
                                                 ProjectCoreMessages.makefileGenerator_location_properties, message);
                                }
                            }
                        }
                    }

                    /* visit children of everything but files */
                    return (resource.getType() != IResource.FILE);
                }
            });

            // Dangling links produce one aggregated project warning carrying the count; for
            // example, three broken links give a single marker with the number 3 rather than three
            // markers.
            if (unresolvedLinkedBuildableFiles[0] > 0) {
                createMarker(project, IMarker.SEVERITY_WARNING, ProjectCoreMessages.makefileGenerator_location_project,
                             NLS.bind(
                                      ProjectCoreMessages.makefileGenerator_msg_danglingLinks,
                                      Integer.valueOf(unresolvedLinkedBuildableFiles[0])
                ));
            }

            // The ISA family and the requested codegen version together select the installed tool
            // that will actually be used.
            ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
            Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
            // Null means no installed tool can serve the requested version; otherwise the result
            // is either the requested version or a substitute that later checks compare against
            // it.
            Version supportedToolVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(isaFamily, toolVersion);

            // Read here but used only by the STRICT test below; the same variable is later reused
            // for the product policy.
            RuleBasedValidationPolicy policy = getCompilerVersionValidationPolicy(project);

            // No usable codegen tool is a hard error, and it also prevents the null substitute
            // version from being dereferenced by the checks that follow.
            if (supportedToolVersion == null) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported,
                                                                                                                           toolVersion, isaFamily));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported,
                                                                                                                                                    toolVersion, isaFamily),
                                                                                                                                            null));
                return status;
            }

            // The discovery manager may still list a tool whose install folder has been removed,
            // so the folder on disk is checked; a null descriptor skips this check and the
            // hex-utility check.
            CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, supportedToolVersion);
            if (tool != null
                && !tool.getLocation().toFile().isDirectory())
            {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(
                                                              ProjectCoreMessages.makefileGenerator_msg_toolDeleted,
                                                              new Object[] {
                                                                 toolVersion, isaFamily, tool.getLocation()
                                                              }));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                     ProjectCoreMessages.makefileGenerator_msg_toolDeleted,
                                                                                     new Object[] {
                                                                                        toolVersion, isaFamily, tool.getLocation()
                                                                                     }),
                                                                                null));
                return status;
            }

            // Checked against the version that will actually be used, not the requested one;
            // projects without a resolved device skip this test.
            if (device != null && !device.isSupportedBy(supportedToolVersion)) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_incompatibleCodegenTool,
                                                                                                                               supportedToolVersion));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_incompatibleCodegenTool,
                                                                                                                                                        supportedToolVersion),
                                                                                                                                                    null));
                return status;
            }

            /* verify correctness of toolchain version */
            /*
             * strict policy requires the exact compiler version to be installed.
             */
            if (   !supportedToolVersion.equals(toolVersion)
                && policy == RuleBasedValidationPolicy.STRICT)
            {
                // Under STRICT any difference is fatal, even when the substitute would be
                // equivalent or compatible.
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                               ProjectCoreMessages.makefileGenerator_msg_requiredCompilerNotInstalled,
                                                               toolVersion, isaFamily
                ));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                     ProjectCoreMessages.makefileGenerator_msg_requiredCompilerNotInstalled,
                                                                                     toolVersion, isaFamily),
                                                                                    null
                ));
                return status;
            }

            /*
             *  if compilers are incompatible or mandatory compiler flag is not supported by the current compiler.
             */
            if (   !supportedToolVersion.isEquivalentTo(toolVersion)
                && !ProjectCoreUtils.supportsBuildSettings(isaFamily, supportedToolVersion, configuration))
            {
                // Under FLEXIBLE a non-equivalent substitute is still accepted unless the
                // configuration's build settings are not supported by it; that case reuses the
                // "version not supported" message.
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported,
                                                                                                                           toolVersion, isaFamily));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported,
                                                                                                                                                    toolVersion, isaFamily),
                                                                                                                                                    null));
                return status;
            }

            // Both branches only warn. They fire when the substitute is older than the requested
            // version, or newer but not equivalent; an equivalent newer substitute produces no
            // marker.
            if (supportedToolVersion.isOlderThan(toolVersion)) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(
                                                              ProjectCoreMessages.makefileGenerator_msg_versionNotInstalled,
                                                              new Object[] {
                                                                 toolVersion, isaFamily, supportedToolVersion
                                                              }));
            }
            else if (   toolVersion.isOlderThan(supportedToolVersion)
                     && !supportedToolVersion.isEquivalentTo(toolVersion))
            {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(
                                                              ProjectCoreMessages.makefileGenerator_msg_versionNotInstalled,
                                                              new Object[] {
                                                                 toolVersion, isaFamily, supportedToolVersion
                                                              }));
            }

            // Looked up from the configuration's tool chain; the error below only applies when
            // this hex tool is enabled and the chosen codegen tool cannot provide the hex utility.
            ITool hexTool = ProjectCoreUtils.getHexTool(configuration.getToolChain());
            if (    tool != null
                 && !tool.supportsHexUtility()
                 && ProjectCoreUtils.isToolEnabled(hexTool))
            {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_hexUtilityNotSupported,
                                                                                                                              toolVersion, isaFamily));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(ProjectCoreMessages.makefileGenerator_msg_hexUtilityNotSupported,
                                                                                                                                                       toolVersion, isaFamily),
                                                                                                                                                       null));
                return status;
            }

            // From here on the policy variable holds the product-version policy, not the compiler
            // one.
            policy = getProductVersionsValidationPolicy(project);

            /* for each product */
            for (ProductReference product: products) {
                // Null when the referenced product could not be resolved. In that case only the
                // reference's own error and warning are reported, because the deleted-install test
                // needs a location.
                IProduct effectiveProduct = product.getProduct();

                /* verify that product installation is unchanged */
                if (effectiveProduct == null
                    || effectiveProduct.getLocation().toFile().isDirectory())
                {
                    /* strict policy requires the exact product version */
                    if (   policy == RuleBasedValidationPolicy.STRICT
                        && effectiveProduct != null
                        && !effectiveProduct.getVersion().equals(product.version))
                    {
                        // Exact version mismatch under STRICT. Unlike most checks, the loop
                        // continues, so every product problem is marked before the severity test
                        // after the loop.
                        IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                        marker.setAttribute(IMarker.LOCATION, project.getName());
                        marker.setAttribute(IMarker.MESSAGE,  NLS.bind(ProjectCoreMessages.makefileGenerator_msg_requiredProductNotInstalled,
                                                                                                                                            product.getProductTypeDisplayName(),
                                                                                                                                            product.version
                        ));

                        status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                             ProjectCoreMessages.makefileGenerator_msg_requiredProductNotInstalled,
                                                                                             product.getProductTypeDisplayName(),
                                                                                             product.version),
                                                                                            null
                        ));
                    }
                    else {
                        // Errors and warnings carried by the reference itself; an error also
                        // enters the status, a warning only creates a marker.
                        String error = product.getError();
                        if (error != null) {
                            IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                            marker.setAttribute(IMarker.LOCATION, project.getName());
                            marker.setAttribute(IMarker.MESSAGE,  error);

                            status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, error, null));
                        }

                        String warning = product.getWarning();
                        if (warning != null) {
                            IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                            marker.setAttribute(IMarker.LOCATION, project.getName());
                            marker.setAttribute(IMarker.MESSAGE,  warning);
                        }
                    }
                }
                else {
                    // The product resolved but its install folder is gone, so its location is
                    // reported as deleted.
                    IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                    marker.setAttribute(IMarker.LOCATION, project.getName());
                    marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                                   ProjectCoreMessages.makefileGenerator_msg_productDeleted,
                                                                   new Object[] {
                                                                      product.getProductTypeDisplayName(),
                                                                      product.version, effectiveProduct.getLocation()
                                                                   }));

                    status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                         ProjectCoreMessages.makefileGenerator_msg_productDeleted,
                                                                                         new Object[] {
                                                                                            product.getProductTypeDisplayName(),
                                                                                            product.version, effectiveProduct.getLocation()
                                                                                         }),
                                                                                        null));
                }
            }

            // Stops after all products are processed if any product produced an error.
            if (status.getSeverity() == IStatus.ERROR) {
                return status;
            }

            /* check if any of the product reference(s)
             * is/are being shadowed
             */
            for (ProductReference ownProduct: ownProducts) {
                // A product the project declares that is not in the effective set is reported as
                // shadowed, a warning only; the type id is shown when the type cannot be resolved.
                if (!products.contains(ownProduct)) {
                    String productTypeName = ownProduct.typeId;
                    IProductType productType = ownProduct.getType();
                    if (productType != null) {
                        productTypeName = productType.getName();
                    }

                    IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                    marker.setAttribute(IMarker.LOCATION, project.getName());
                    marker.setAttribute(IMarker.MESSAGE, NLS.bind(
                                                                  ProjectCoreMessages.makefileGenerator_msg_shadowedProductReference,
                                                                  productTypeName, ownProduct.version));
                }
            }

            // Null means no variables are required. Entries that are null or blank after trimming
            // are ignored, and the first variable that is undefined or does not point to an
            // existing directory ends validation.
            Set<String> requiredVariables = settings.getRequiredVariables();

            if (requiredVariables != null) {
                IPathVariableManager variableManager = project.getPathVariableManager();

                /* for each required variable */
                for (String requiredVariable: requiredVariables) {
                    if (requiredVariable == null) {
                        continue;
                    }

                    requiredVariable = requiredVariable.trim();
                    if (requiredVariable.isEmpty()) {
                        continue;
                    }

                    // Short-circuits, so the variable's URI is only read once the variable is
                    // known to be defined.
                    if (   !variableManager.isDefined(requiredVariable)
                        || !new File(variableManager.getURIValue(requiredVariable)).isDirectory())
                    {
                        IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                        marker.setAttribute(IMarker.LOCATION, project.getName());
                        marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                                       ProjectCoreMessages.makefileGenerator_msg_unresolvedRequiredVariable,
                                                                       requiredVariable));

                        status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                             ProjectCoreMessages.makefileGenerator_msg_unresolvedRequiredVariable,
                                                                                             requiredVariable),
                                                                                            null));

                        return status;
                    }
                }
            }
        }

        /* check if there are unsupported build variables */
        validateBuildVariables(configuration);
        // Build-variable checks only add warning markers and rebuild flags, so they never stop
        // validation; the configuration is checked first and then each per-resource configuration.
        for (IResourceConfiguration resourceConfig
                : configuration.getResourceConfigurations())
        {
            validateBuildVariables(resourceConfig);
        }

        // Manual preprocessor mode on the compiler tool only produces a warning.
        ITool compilerTool = ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());
        if (!PreprocOptionApplicabilityCalculator.inAutomaticMode(compilerTool)) {
            IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
            marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
            marker.setAttribute(IMarker.MESSAGE,  ProjectCoreMessages.makefileGenerator_msg_manualPreprocMode);
        }

        // Every registered delegate runs and its status is merged before the severity test, so
        // errors from several delegates are all recorded.
        for (IBuildDelegate delegate: ProjectCorePlugin.getDefault().getBuildDelegates()) {
            status.add(delegate.preBuildValidate(project, configuration));
        }

        if (status.getSeverity() == IStatus.ERROR) {
            return status;
        }

        /* check if all referenced project(s) do exist */
        Map<IProject, ConfigurationSettings.ConfigurationReference> dependencies = ProjectCoreUtils.getDependencies(configuration);
        // Configuration-level dependencies: a missing project or an unresolved configuration
        // reference is an error that stops validation at the first dependency affected.
        for (Map.Entry<IProject, ConfigurationSettings.ConfigurationReference> e: dependencies.entrySet()) {
            IProject referencedProject = e.getKey();

            ConfigurationSettings.ConfigurationReference referencedConfiguration = e.getValue();
            // An entry without a configuration reference is skipped, so neither of the two checks
            // below applies to it.
            if (referencedConfiguration == null) continue; /* weird, but why not? */

            if (!referencedProject.exists()) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, project.getName());
                marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                               ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound,
                                                               referencedProject.getName(), project.getName()));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                     ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound,
                                                                                     referencedProject.getName(), project.getName()),
                                                                                    null
                ));
                return status;
            }

            if (referencedConfiguration.unresolvedReference != null) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LOCATION, project.getName());
                marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                               ProjectCoreMessages.makefileGenerator_msg_unresolvedReference,
                                                               referencedConfiguration.unresolvedReference, referencedProject.getName()));

                status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                     ProjectCoreMessages.makefileGenerator_msg_unresolvedReference,
                                                                                     referencedConfiguration.unresolvedReference, referencedProject.getName()),
                                                                                    null
                ));
                return status;
            }
        }

        // Platform-level project references that are missing only get a warning, unlike the
        // configuration dependencies above, and all of them are reported.
        for (IProject referencedProject: project.getReferencedProjects()) {
            if (!referencedProject.exists()) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                marker.setAttribute(IMarker.LOCATION, project.getName());
                marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                               ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound,
                                                               referencedProject.getName(), project.getName()));
            }
        }

        /* check the state of referenced project(s) */
        for (IProject referencedProject : project.getReferencedProjects()) {
            // Missing projects were already reported in the loop above.
            if (!referencedProject.exists()) {
                continue;
            }

            // Closed projects are warned about; only open projects are searched for errors.
            if (!referencedProject.isOpen()) {
                IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                marker.setAttribute(IMarker.LOCATION, project.getName());
                marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                               ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotOpen,
                                                               referencedProject.getName(), project.getName()));
            }
            else if (   referencedProject.findMaxProblemSeverity("com.ti.ccs.project.problem", true, IResource.DEPTH_INFINITE) //$NON-NLS-1$
                            >= IMarker.SEVERITY_ERROR
                     || referencedProject.findMaxProblemSeverity("com.ti.ccs.project.problemmarker", true, IResource.DEPTH_INFINITE) //$NON-NLS-1$
                            >= IMarker.SEVERITY_ERROR)
            {
                    // An open referenced project carrying error-severity markers of either problem
                    // type, subtypes included, blocks this project; the first such project ends
                    // validation.
                    IMarker marker = project.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                    marker.setAttribute(IMarker.LOCATION, project.getName());
                    marker.setAttribute(IMarker.MESSAGE,  NLS.bind(
                                                                   ProjectCoreMessages.makefileGenerator_msg_errorsInReferencedProject,
                                                                   referencedProject.getName()));

                    status.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
                                                                                              ProjectCoreMessages.makefileGenerator_msg_errorsInReferencedProject,
                                                                                              referencedProject.getName()),
                                                                                                null));
                    return status;
            }
        }

        // Reached only when no blocking check failed; the status is OK unless the system validator
        // or a delegate contributed warnings.
        return status;
    }

    /**
     * Configuration-wide options are checked with markers placed on the project itself.
     */
    private void validateBuildVariables(IConfiguration configuration)
    throws CoreException
    {
        validateBuildVariables(configuration.getTools(), project);
    }

    /**
     * Per-resource options are checked with markers placed on the resource found at the resource
     * configuration's path.
     */
    private void validateBuildVariables(IResourceConfiguration configuration)
    throws CoreException
    {
        validateBuildVariables(configuration.getTools(), project.findMember(configuration.getPath()));
    }

    /**
     * For each string-valued option held directly by one of the given tools, propagates rebuild
     * flags from the compiler and linker, warns about deprecated build variables, and warns about
     * macro references that cannot be resolved. The compiler, linker and products come from the
     * configuration field, because the overload parameters that shared that name are not in scope
     * here.
     */
    private void validateBuildVariables(ITool[] tools, IResource resource)
    throws CoreException
    {
        ITool compilerTool = ProjectCoreUtils.getCompilerTool(configuration.getToolChain());
        ITool linkerTool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());

        /* for every tool (in this configuration) */
        for (ITool tool: tools) {
            /* for every option (of the tool) */
            for (IOption option: tool.getOptions()) {
                /* if the option is local */
                if (option.getOptionHolder() != tool) {
                    // Options whose holder is another object are skipped, so only options held
                    // directly by this tool are examined.
                    continue;
                }
                // Context of this option in this tool, used further down when resolving macros in
                // its values.
                IOptionContextData optionContextData = option.getOptionContextData(tool);

                /* obtain the option's value(s) */
                String[] values = new String[0];

                // A BuildException from reading an option's value is logged, and the loop moves on
                // to the next option.
                try {
                    // Only enumerated, string and string-list options produce values; other types
                    // leave the empty array, so nothing is checked for them.
                    switch (option.getBasicValueType()) {
                     case IOption.ENUMERATED:
                     case IOption.STRING:
                        String value = option.getStringValue();
                        values = new String[] { value };
                        break;
                     case IOption.STRING_LIST:
                        values = option.getBasicStringListValue();
                        break;
                     default:
                        break;
                    }

                    /* for every value */
                    for (String value: values) {
                        /* remove surrounding quotes, if present */
                        value = ProjectCoreUtils.unquote(value);

                        /* skip empty strings */
                        if (value.length() == 0) continue;

                        /* first line of defense: if this tool references compiler options and codegen
                         * has autodetected compiler options change, mark the tool for rebuild; we are
                         * not interested in compiler tool (or tools after the compiler tool) -- for
                         * those the whole resource configuration will be rebuilt anyway
                         */

                        if (   tool != compilerTool
                            && (value.contains(ProjectCoreUtils.createMacroRef("COMPILER_FLAGS"))         //$NON-NLS-1$
                                || value.contains(ProjectCoreUtils.createMacroRef("COMPILER_FLAGS__C"))   //$NON-NLS-1$
                                || value.contains(ProjectCoreUtils.createMacroRef("COMPILER_FLAGS__CPP")) //$NON-NLS-1$
                        ))
                        {
                            // A tool other than the compiler whose option text mentions a
                            // compiler-flags macro is marked for rebuild whenever the compiler
                            // tool itself needs one.
                            if (compilerTool != null && compilerTool.needsRebuild()) {
                                tool.setRebuildState(true);
                            }
                        }

                        if (   tool != linkerTool
                            && value.contains(ProjectCoreUtils.createMacroRef("LINKER_FLAGS"))) //$NON-NLS-1$
                        {
                            // The same propagation for the linker-flags macro: the referencing
                            // tool is rebuilt when the linker needs a rebuild.
                            if (linkerTool != null && linkerTool.needsRebuild()) {
                                tool.setRebuildState(true);
                            }
                        }

                        /* second line of defense: we look for not supported variables */

                        /* check build variables against every product */
                        for (ProductReference productRef: ProjectCoreUtils.getProducts(configuration)) {
                            // Products that cannot be resolved are skipped because they have no
                            // deprecated-variable mapping to offer.
                            IProduct product = productRef.getProduct();
                            if (product == null) {
                                continue;
                            }

                            // Each deprecated variable is compared as a macro reference; when a
                            // replacement is known, the help variant of the message names it.
                            for (Map.Entry<String, String> e: product.getDeprecatedVariableMapping(true).entrySet()) {
                                String deprecatedVariable = e.getKey();
                                String replacementVariable = e.getValue();

                                String message = NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedBuildVariable,
                                                                                                                            deprecatedVariable);
                                if (replacementVariable != null) {
                                    message = NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedBuildVariable_withHelp,
                                                                                                                                 deprecatedVariable,
                                                                                                                                 replacementVariable);
                                }

                                // Only values that begin with the macro reference are flagged; a
                                // reference appearing later in the value does not match.
                                // createMarker drops repeats of the same warning on this resource.
                                if (value.startsWith(ProjectCoreUtils.createMacroRef(deprecatedVariable))) {
                                    createMarker(resource, IMarker.SEVERITY_WARNING,
                                                 ProjectCoreMessages.makefileGenerator_location_properties, message);
                                }
                            }
                        }

                        // Resolution is attempted to find unresolvable references; an exception
                        // from it is the signal for the unresolved-variable warning below.
                        try {
                            /* resolve value of the macro reference */
                            value = ManagedBuildManager.getBuildMacroProvider().resolveValue(
                                    /* value */          value,
                                    /* non-empty value */ null,
                                    /* delimiter */       " ", //$NON-NLS-1$
                                    /* context type */    IBuildMacroProvider.CONTEXT_OPTION,
                                    /* data */            optionContextData
                                    );
                        }
                        catch (BuildMacroException e) {
                            // Takes the name of the macro that failed from the exception's status,
                            // which this code expects to be a CdtVariableStatus.
                            CdtVariableStatus status = (CdtVariableStatus)e.getStatus();
                            String macroName = status.getReferencedMacroName();
                            Collection<String> mbsMacroNames = Arrays.asList(MbsMacroSupplier.getInstance().getMacroNames(IBuildMacroProvider.CONTEXT_FILE));
                            HashSet<String> mbsMacroNameSet = new HashSet<String>(mbsMacroNames);
                            // Names the MBS supplier lists for the file context are skipped, so
                            // only other unresolved macros produce a warning. The name set is
                            // rebuilt on every failure.
                            if(mbsMacroNameSet.contains(macroName))
                                continue;
                            createMarker(resource, IMarker.SEVERITY_WARNING,
                                    ProjectCoreMessages.makefileGenerator_location_properties, NLS.bind(
                                                                                                        ProjectCoreMessages.makefileGenerator_msg_unresolvedBuildVariable,
                                                                                                        macroName
                            ));
                        }
                    }
                }
                catch (BuildException e) {
                    ProjectCorePlugin.log(e);
                }
            }
        }
    }

    /**
     * Adds a problem marker on the resource unless one with the same severity, location and
     * message is already on that resource, marker subtypes included. Because run deletes markers
     * at the start, this mainly drops repeats within one run, such as the same deprecated variable
     * reported through two products. Location and message must be non-null.
     */
    private void createMarker(IResource resource, int severity, String location, String message)
    throws CoreException
    {
        boolean isRedundant = false;

        // DEPTH_ZERO limits the duplicate search to this resource, so an identical marker on a
        // child or parent does not suppress the new one.
        IMarker[] existingMarkers = resource.findMarkers("com.ti.ccs.project.problemmarker", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
        if (existingMarkers != null) {
            for (IMarker m: existingMarkers) {
                // Missing attributes default to -1 and null, so a marker lacking any of the three
                // attributes never counts as a duplicate.
                if (   severity == m.getAttribute(IMarker.SEVERITY, -1)
                    && location.equals(m.getAttribute(IMarker.LOCATION, (String)null))
                    && message.equals(m.getAttribute(IMarker.MESSAGE, (String)null)))
                {
                    isRedundant = true;
                    break;
                }
            }
        }

        if (!isRedundant) {
            IMarker marker = resource.createMarker("com.ti.ccs.project.problemmarker"); //$NON-NLS-1$
            marker.setAttribute(IMarker.SEVERITY, severity);
            marker.setAttribute(IMarker.LOCATION, location);
            marker.setAttribute(IMarker.MESSAGE,  message);
        }
    }

    /**
     * Keys under the "com.ti.ccs.project" project preference node; each holds the lowercase
     * spelling of a policy constant.
     */
    private final static String PREF__CCS_VERSION_VALIDATION_POLICY     = "ccsVersionValidationPolicy";     //$NON-NLS-1$
    private final static String PREF__COMPILER_VERSION_VALIDATION_POLICY = "compilerVersionValidationPolicy"; //$NON-NLS-1$
    private final static String PREF__PRODUCT_VERSIONS_VALIDATION_POLICY = "productVersionsValidationPolicy"; //$NON-NLS-1$

    /**
     * Defaults to WARNING when the key is absent; an unrecognised stored value yields null, which
     * run treats like WARNING because it only tests for ERROR.
     */
    public static ConditionBasedValidationPolicy getCCSVersionValidationPolicy(IProject project) {
        return getConditionBasedValidationPolicy(PREF__CCS_VERSION_VALIDATION_POLICY,
                                                 ConditionBasedValidationPolicy.WARNING,
                                                 project
        );
    }

    /**
     * A null value removes the key, so later reads fall back to the WARNING default.
     */
    public static void setCCSVersionValidationPolicy(ConditionBasedValidationPolicy value, IProject project) {
        setConditionBasedValidationPolicy(PREF__CCS_VERSION_VALIDATION_POLICY, value, project);
    }

    /**
     * Defaults to FLEXIBLE; a stored value that fromString rejects yields null, which fails the
     * STRICT test in run just as FLEXIBLE does.
     */
    public  static RuleBasedValidationPolicy getCompilerVersionValidationPolicy(IProject project) {
        return getRuleBasedValidationPolicy(PREF__COMPILER_VERSION_VALIDATION_POLICY,
                                            RuleBasedValidationPolicy.FLEXIBLE,
                                            project
        );
    }

    /**
     * Passing null removes the key, so the FLEXIBLE default applies again.
     */
    public static void setCompilerVersionValidationPolicy(RuleBasedValidationPolicy value, IProject project) {
        setRuleBasedValidationPolicy(PREF__COMPILER_VERSION_VALIDATION_POLICY, value, project);
    }

    /**
     * Product-version policy, read by run just before the product loop; FLEXIBLE by default.
     */
    public static RuleBasedValidationPolicy getProductVersionsValidationPolicy(IProject project) {
        return getRuleBasedValidationPolicy(PREF__PRODUCT_VERSIONS_VALIDATION_POLICY,
                                            RuleBasedValidationPolicy.FLEXIBLE,
                                            project
        );
    }

    /**
     * A null value clears the key, which restores the FLEXIBLE default.
     */
    public static void setProductVersionsValidationPolicy(RuleBasedValidationPolicy value, IProject project) {
        setRuleBasedValidationPolicy(PREF__PRODUCT_VERSIONS_VALIDATION_POLICY, value, project);
    }

    /**
     * Reads the key from the project-scoped node, using the default's spelling when the key is
     * absent, and parses the result. A null default with an absent key gives null.
     */
    private static ConditionBasedValidationPolicy getConditionBasedValidationPolicy(
                String name, ConditionBasedValidationPolicy defaultValue, IProject project)
    {
        IEclipsePreferences prefs = (new ProjectScope(project)).getNode("com.ti.ccs.project"); //$NON-NLS-1$
        return ConditionBasedValidationPolicy.fromString(prefs.get(name, (defaultValue != null)
                                                                         ? defaultValue.toString()
                                                                         : null
        ));
    }

    /**
     * Stores the value's spelling or removes the key for null, then flushes so the change is
     * persisted. A BackingStoreException is only logged, so the caller is not told that persisting
     * failed.
     */
    private static void setConditionBasedValidationPolicy(String name, ConditionBasedValidationPolicy value, IProject project)
    {
        try {
            IEclipsePreferences prefs = (new ProjectScope(project)).getNode("com.ti.ccs.project"); //$NON-NLS-1$
            if (value != null) {
                prefs.put(name, value.toString());
            }
            else {
                prefs.remove(name);
            }
            prefs.flush();
        }
        catch (BackingStoreException x) {
            ProjectCorePlugin.log(x);
        }
    }

    /**
     * Same lookup as the condition-based getter but parsed as a rule policy; stored text that is
     * not "strict" or "flexible" gives null.
     */
    private  static RuleBasedValidationPolicy getRuleBasedValidationPolicy(
            String name, RuleBasedValidationPolicy defaultValue, IProject project)
    {
        IEclipsePreferences prefs = (new ProjectScope(project)).getNode("com.ti.ccs.project"); //$NON-NLS-1$
        return RuleBasedValidationPolicy.fromString(prefs.get(name, (defaultValue != null)
                                                                     ? defaultValue.toString()
                                                                     : null
        ));
    }

    /**
     * Same write, remove-on-null and flush sequence as the condition-based setter, with store
     * failures logged rather than thrown.
     */
    private static void setRuleBasedValidationPolicy(String name, RuleBasedValidationPolicy value, IProject project) {
        try {
            IEclipsePreferences prefs = (new ProjectScope(project)).getNode("com.ti.ccs.project"); //$NON-NLS-1$
            if (value != null) {
                prefs.put(name, value.toString());
            }
            else {
                prefs.remove(name);
            }
            prefs.flush();
        }
        catch (BackingStoreException x) {
            ProjectCorePlugin.log(x);
        }
    }
}
