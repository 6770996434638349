/*
 * Prepares a newly created managed build project from an argument map that is read and updated
 * through ProjectInitializerCommand. It adds the CCS nature, and also the system nature when the
 * output type is a subtype of SYSTEM. Missing output format, linker command file and runtime
 * support library values get defaults, which are written back into the same map. CCS settings are
 * then applied with saving deferred, one save runs in a finally block, and code analysis is
 * disabled last.
 */
package com.ti.ccs.project.initializer;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.resources.CCSNature;
import com.ti.ccs.core.resources.CCSSystemNature;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.settings.ProjectSettings;
import com.ti.ccs.targetdb.SystemSetupWriter;

import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Project initializer that initializes settings for a generic CCS C,C++ project
 */
public final class ProjectInitializer {

    /**
     * Managed build project whose owner's IProject receives the natures and settings.
     */
    private final IManagedProject project;

    public ProjectInitializer(IManagedProject project) {
        this.project = project;
    }

    /**
     * Precondition: the map must hold a non-null output type and device, because both are
     * dereferenced without a null check and a missing one throws NullPointerException. The
     * connection and executable actions are passed on even when they are null.
     */
    public void initialize(Map<String, Object> arguments) {
        OutputTypeReference outputType = ProjectInitializerCommand.getOutputType(arguments);
        Device device = ProjectInitializerCommand.getDevice(arguments);
        SystemSetupWriter.SetupItem connection = ProjectInitializerCommand.getConnection(arguments);
        CCStudioCoreTypes.OutputFormat outputFormat = ProjectInitializerCommand.getOutputFormat(arguments);
        IPath linkerCommandFile = ProjectInitializerCommand.getLinkerCommandFile(arguments);
        IPath runtimeSupportLibrary = ProjectInitializerCommand.getRuntimeSupportLibrary(arguments);

        IProject project = this.project.getOwner().getProject();

        CCSNature.addTo(project);
        if (outputType.isSubTypeOf(OutputType.SYSTEM)) {
            CCSSystemNature.addTo(project);
        }

        // The default is put back into arguments so that any later reader of the same map sees
        // COFF instead of null, for example when the map is reused after this call.
        if (outputFormat == null) {
            outputFormat = CCStudioCoreTypes.OutputFormat.COFF;
            ProjectInitializerCommand.setOutputFormat(outputFormat, arguments);
        }

        if (linkerCommandFile == null) {
            linkerCommandFile = Path.EMPTY;
            ProjectInitializerCommand.setLinkerCommandFile(linkerCommandFile, arguments);
        }

        if (runtimeSupportLibrary == null) {
            runtimeSupportLibrary = Path.EMPTY;
            ProjectInitializerCommand.setRuntimeSupportLibrary(runtimeSupportLibrary, arguments);
        }

        // Each setter below passes save=false and so only stages a change. The finally block saves
        // once, so settings staged before a failing setter are still persisted before the
        // exception propagates.
        try {
            // -- CCS Settings --
            ProjectSettings.tagWithCurrentCCSVersion(project, /*save*/false);
            ProjectSettings.setISAFamily(project, device.getISAFamily(), /*save*/false);
            ProjectSettings.setConnection(project, connection, /*save*/false);
            ProjectSettings.setExecutableActions(project, ProjectInitializerCommand.getExecutableActions(arguments), false);

            Set<String> createSlaveProjects = ProjectInitializerCommand.getCreateSlaveProjects(arguments);
            if (createSlaveProjects != null) {
                ProjectSettings.setCreateSlaveProjects(project, createSlaveProjects, false);
            }

            // These flags are only ever turned on here. An absent or "false" argument leaves the
            // project's stored value as it is.
            if (ProjectInitializerCommand.getIgnoreDefaultDeviceSettings(arguments)) {
                ProjectSettings.INSTANCE.setIgnoreDefaultDeviceSettings(project, true, false);
            }

            if (ProjectInitializerCommand.getIgnoreDefaultCCSSettings(arguments)) {
                ProjectSettings.INSTANCE.setIgnoreDefaultCCSSettings(project, true, false);
            }
        } finally {
            ProjectSettings.INSTANCE.saveSettings(project);
        }

        ProjectCoreUtils.disableCodan(project);
    }
}
