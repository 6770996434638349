/*
 * Exposes the project core's user-visible text as public static String fields that Eclipse NLS
 * fills from a properties bundle. During class initialization, the static block at the end passes
 * BUNDLE_NAME and this class to initializeMessages. That call matches each field by name to a key
 * in the bundle chosen for the current locale and assigns its value. Afterwards the fields are
 * read like constants, and nothing reloads them, so a later change of the default locale does not
 * affect them.
 */
package com.ti.ccs.project;

import org.eclipse.osgi.util.NLS;

/**
 * NLS sets the fields reflectively and only fills fields that are public, static and non-final.
 * That is why BUNDLE_NAME, being private and final, is not treated as a message key.
 */
public class ProjectCoreMessages extends NLS {
    /**
     * NLS turns this dotted base name into com/ti/ccs/project/messages.properties. It looks for
     * locale-specific variants with suffixes such as _de or _de_DE first, then falls back to the
     * plain file.
     */
    private static final String BUNDLE_NAME = "com.ti.ccs.project.messages";

    /**
     * Field name and bundle key must match exactly, case included. If a key is missing, NLS fills
     * the field with a placeholder text and logs it instead of throwing, so a typo shows up as odd
     * text in the UI, not as a failure.
     */
    public static String msg_error;
    public static String msg_warning;
    public static String msg_note;
    public static String reason_seeDetailsBelow;

    public static String outputType_system;
    public static String outputType_executable;
    public static String outputType_staticLibrary;
    public static String outputType_default;

    /**
     * There are five policies here, each with two independent keys: the bare name and the same
     * name plus _policy. NLS treats them as unrelated, so each needs its own entry in the bundle.
     */
    public static String buildConsoleVerbosityPolicy_automatic;
    public static String buildConsoleVerbosityPolicy_automatic_policy;
    public static String buildConsoleVerbosityPolicy_verbose;
    public static String buildConsoleVerbosityPolicy_verbose_policy;
    public static String buildConsoleVerbosityPolicy_balanced;
    public static String buildConsoleVerbosityPolicy_balanced_policy;
    public static String buildConsoleVerbosityPolicy_concise;
    public static String buildConsoleVerbosityPolicy_concise_policy;
    public static String buildConsoleVerbosityPolicy_minimal;
    public static String buildConsoleVerbosityPolicy_minimal_policy;

    /**
     * The buildSecurityPolicy keys are split between here and a message key a few lines down.
     * Position in the class has no effect, since NLS looks every field up by its name alone.
     */
    public static String buildSecurityPolicy_desktop;
    public static String buildSecurityPolicy_cloud;

    public static String sysConfigProduct_name;

    public static String projectAdviceManager_optionValue_default;
    public static String projectAdviceManager_optionValue_enabled;
    public static String projectAdviceManager_optionValue_disabled;

    public static String buildSecurityPolicy_msg_timeLimitExceeded;

    public static String buildRunner_msg_buildStatus;
    public static String buildRunner_verdict_buildAborted;

    public static String gmakeLauncher_msg_buildCanceled;

    public static String variableExporter_scope_configuration;
    public static String variableExporter_scope_project;
    public static String variableExporter_scope_workspace;

    public static String moveDeleteHook_question_title;
    public static String moveDeleteHook_question_deleteFile;
    public static String moveDeleteHook_question_deleteFolder;
    public static String moveDeleteHook_question_deleteProject;

    public static String projectCoreUtils_msg_outputFormatNotSupported;

    /**
     * Adding a message means adding both a field here and a matching key in the bundle; removing
     * one side alone leaves either a placeholder value or an entry no field reads.
     */
    public static String systemProjectSettings_msg_badProjectReference;
    public static String systemProjectSettings_msg_badConfigurationReference;
    public static String systemProjectSettings_msg_eclipseReference;
    public static String systemProjectSettings_msg_implicitProjectReference;
    public static String systemProjectSettings_msg_ambiguousProjectReference;
    public static String systemProjectSettings_msg_recursiveProjectReference;
    public static String systemProjectSettings_msg_duplicateProjectConfiguration;
    public static String systemProjectSettings_msg_multipleSystemProjects;
    public static String systemProjectSettings_msg_optiShareSupportMissing;

    public static String configurationReference_active;
    public static String configurationReference_unresolved;

    public static String configurationInitializer_msg_deviceNotRecognized;
    public static String configurationInitializer_msg_toolNotInstalled;
    public static String configurationInitializer_msg_deprecatedOptionMigrated;
    public static String configurationInitializer_msg_clangTidyChecksEnabled;
    public static String configurationInitializer_task_migratingTool;
    public static String configurationInitializer_msg_unresolvedTargetToolOption;
    public static String configurationInitializer_msg_unrecognizedSourceToolFlag;
    public static String configurationInitializer_msg_unrecognizedTargetToolOptionTag;
    public static String configurationInitializer_msg_incompatibleOptionTypes;
    public static String configurationInitializer_msg_defaultMigrated;
    public static String configurationInitializer_msg_settingMigrated;
    /**
     * This _long key is separate from its short form, so both entries must exist. The same
     * short/_long pairing recurs for configurationSettings_msg_settingMigrated below.
     */
    public static String configurationInitializer_msg_settingMigrated_long;
    public static String configurationInitializer_msg_settingUnmapped;
    public static String configurationInitializer_msg_defaultsNotMigrated;
    public static String configurationInitializer_msg_settingsNotMigrated;
    public static String configurationInitializer_msg_migrationRulesShadowed;
    public static String configurationInitializer_msg_migrationRulesIgnored;
    public static String configurationInitializer_msg_migrationRulesInvalid;

    public static String configurationSettings_task_migratingConfigurationToProduct;
    /**
     * The _deferredSteps suffix makes this a key of its own; it does not extend the task key above
     * it.
     */
    public static String configurationSettings_task_migratingProjectToProduct_deferredSteps;
    public static String configurationSettings_msg_productReferenceRemoved;
    public static String configurationSettings_msg_productReferenceAdded;
    public static String configurationSettings_msg_deviceChanged;
    public static String configurationSettings_msg_toolChainChanged;
    public static String configurationSettings_msg_fileDeleted;
    public static String configurationSettings_msg_fileExcludedFromBuild;
    public static String configurationSettings_msg_filePreviouslyExcludedFromBuild;
    public static String configurationSettings_msg_andReplacedWithCopiedFile;
    public static String configurationSettings_msg_andReplacedWithLinkedFile;
    public static String configurationSettings_msg_wasReplacedWithCopiedFile;
    public static String configurationSettings_msg_wasReplacedWithLinkedFile;
    public static String configurationSettings_msg_toBeReplacedWithCopiedFile;
    public static String configurationSettings_msg_toBeReplacedWithLinkedFile;
    public static String configurationSettings_msg_existingResourceKept;
    public static String configurationSettings_msg_pathVariableDeleted;
    public static String configurationSettings_msg_buildVariableDeleted;
    public static String configurationSettings_msg_settingMigrated;
    public static String configurationSettings_msg_settingMigrated_long;

    public static String projectStateMonitor_msg_importFailed;

    public static String buildModelLoader_msg_toolDefinitionMissing;
    public static String buildModelLoader_msg_toolDefinitionUnknown;

    public static String device_filter_generic;
    public static String device_filter_unclassified;
    public static String device_unknownDeviceName;

    public static String deviceModelLoader_job_loading;
    public static String deviceModelLoader_task_loadingIndex;
    public static String deviceModelLoader_task_buildingIndex;
    public static String deviceModelLoader_task_loadingDevices;

    /**
     * There are four keys here: a base argument key plus replace, restore and reset variants, each
     * resolved separately by name.
     */
    public static String ideInitializationParticipant_arg_toolDiscoveryPath;
    public static String ideInitializationParticipant_arg_toolDiscoveryPath_replace;
    public static String ideInitializationParticipant_arg_toolDiscoveryPath_restore;
    public static String ideInitializationParticipant_arg_toolDiscoveryPath_reset;

    public static String productVariableListDecorator_contributedByProduct;
    public static String productVariableListDecorator_inheritedFromProject;
    public static String productVariableListDecorator_none;

    public static String productDetailsProvider_lbl_installLocation;
    public static String productDetailsProvider_lbl_productTypeId;
    public static String productDetailsProvider_lbl_dependencies;
    public static String productDetailsProvider_lbl_rootDirectory;
    public static String productDetailsProvider_lbl_exportedLocations;
    public static String productDetailsProvider_lbl_toolLocations;
    public static String productDetailsProvider_lbl_resourceLocations;
    public static String productDetailsProvider_lbl_sourceLookupPath;
    public static String productDetailsProvider_lbl_rovSearchPath;
    public static String productDetailsProvider_lbl_documentsLocations;
    public static String productDetailsProvider_lbl_compilerIncludePath;
    public static String productDetailsProvider_lbl_compilerSymbols;
    public static String productDetailsProvider_lbl_linkerLibraryPath;
    public static String productDetailsProvider_lbl_linkerLibraries;
    public static String productDetailsProvider_lbl_sysConfigManifest;

    public static String productReference_displayString;
    public static String productReference_inherited;
    public static String productReference_msg_noCompatibleProduct;
    public static String productReference_msg_noEquivalentProduct;
    public static String productReference_msg_noIdenticalProduct;

    public static String commandLineGenerator_flags;
    public static String commandLineGenerator_flagsContinued;

    public static String makefileGenerator_location_properties;
    public static String makefileGenerator_location_project;
    public static String makefileGenerator_msg_ccsVariantTooOld;
    public static String makefileGenerator_msg_ccsVersionTooOld;
    public static String makefileGenerator_msg_requiredCompilerNotInstalled;
    public static String makefileGenerator_msg_versionNotSupported;
    public static String makefileGenerator_msg_incompatibleCodegenTool;
    public static String makefileGenerator_msg_versionNotInstalled;
    public static String makefileGenerator_msg_toolDeleted;
    public static String makefileGenerator_msg_hexUtilityNotSupported;
    public static String makefileGenerator_msg_deviceNotRecognized;
    public static String makefileGenerator_msg_danglingLinks;
    public static String makefileGenerator_msg_unresolvedReference;
    public static String makefileGenerator_msg_errorsInReferencedProject;
    public static String makefileGenerator_msg_referencedProjectNotFound;
    public static String makefileGenerator_msg_referencedProjectNotOpen;
    public static String makefileGenerator_msg_manualPreprocMode;
    public static String makefileGenerator_msg_unresolvedRequiredVariable;
    public static String makefileGenerator_msg_unresolvedBuildVariable;
    public static String makefileGenerator_msg_deprecatedBuildVariable;
    /**
     * The _withHelp keys are separate from their plain forms for both deprecated-variable
     * messages, so each needs its own bundle entry.
     */
    public static String makefileGenerator_msg_deprecatedBuildVariable_withHelp;
    public static String makefileGenerator_msg_deprecatedPathVariable;
    public static String makefileGenerator_msg_deprecatedPathVariable_withHelp;
    public static String makefileGenerator_msg_requiredProductNotInstalled;
    public static String makefileGenerator_msg_shadowedProductReference;
    public static String makefileGenerator_msg_productDeleted;

    public static String aProjectService_msg_pathNotResolved;
    public static String aProjectService_msg_fileNotFound;
    public static String aProjectService_msg_resourceExists;
    public static String aProjectService_msg_linkedResourceCannotBeOverwritten;
    public static String aProjectService_msg_badVariableName;
    public static String aProjectService_msg_badVariableValue;

    /**
     * The task_, console_, msg_, lbl_ and similar parts of these names only group keys by use; NLS
     * attaches no meaning to them.
     */
    public static String projectBuilder_task_preparingForBuild;
    public static String projectBuilder_task_buildingProjects;
    public static String projectBuilder_task_buildingFiles;
    public static String projectBuilder_task_cleaningFiles;
    public static String projectBuilder_task_runningExecutableActions;
    public static String projectBuilder_console_cleaningFile;
    public static String projectBuilder_console_deletingOutputFile;
    public static String projectBuilder_console_nothingToDelete;
    public static String projectBuilder_msg_badProject;
    public static String projectBuilder_msg_noBuildConfig;
    public static String projectBuilder_msg_noExecutableAction;
    public static String projectBuilder_msg_executableActionAnnouncement;
    public static String projectBuilder_checksumDecoration;

    public static String projectCreator_task_creatingProjects;
    public static String projectCreator_msg_defaultingTo;
    public static String projectCreator_msg_projectSpecNotFound;
    public static String projectCreator_msg_noOutputType;
    public static String projectCreator_msg_noEndianness;
    public static String projectCreator_msg_noToolVersion;
    public static String projectCreator_msg_noOutputFormat;
    public static String projectCreator_msg_noCmdFile;
    public static String projectCreator_msg_noRTSLibrary;
    public static String projectCreator_msg_badOutputType;
    public static String projectCreator_msg_badEndianness;
    public static String projectCreator_msg_noCGT;
    public static String projectCreator_msg_badCGT_notInstalled;
    public static String projectCreator_msg_badCGT_notSupported;
    public static String projectCreator_msg_badOutputFormat;
    public static String projectCreator_msg_projectExists;
    public static String projectCreator_msg_fileExists;

    public static String projectImporter_task_importingProject;
    public static String projectImporter_task_creatingProject;
    public static String projectImporter_msg_notValidProject;
    public static String projectImporter_msg_referencedProjectNotFound;
    public static String projectImporter_msg_referencedProjectImportFailed;
    public static String projectImporter_msg_unexpectedError;
    public static String projectImporter_msg_migrationFailed;
    public static String projectImporter_msg_metadataReadOnly;
    public static String projectImporter_msg_projectInvalid;
    public static String projectImporter_msg_toolDefinitionMissing;

    public static String projectModifier_task_modifyingProject;
    public static String projectModifier_msg_nullProject;
    public static String projectModifier_msg_nullDevice;
    public static String projectModifier_msg_unrecognizedDevice;
    public static String projectModifier_msg_optionSetFailed;
    public static String projectModifier_msg_fileOptionSetFailed;
    public static String projectModifier_msg_folderOptionSetFailed;
    public static String projectModifier_msg_unresolvedOption;
    public static String projectModifier_msg_unrecognizedOptionSetting;
    public static String projectModifier_msg_badTemplateId;

    public static String projectSpecParser_templateName;
    public static String projectSpecParser_msg_noData;
    public static String projectSpecParser_msg_importNotResolved;
    public static String projectSpecParser_msg_projectRenamed;

    /**
     * This is a single key like the others. A multi-line value has to be written in the properties
     * file with backslash line continuations or \n escapes.
     */
    public static String targetConfigFolder_readmeContent;

    static {
        // initialize resource bundle
        initializeMessages(BUNDLE_NAME, ProjectCoreMessages.class);
    }
}
