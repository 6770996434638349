/*
 * Declares the hooks through which the project core obtains delegates for product discovery,
 * product manifest reading, build preferences, per-configuration settings and makefile generation.
 */
package com.ti.ccs.project;

import com.ti.ccs.project.build.BuildPreferences;
import com.ti.ccs.project.build.CCSMakefileGenerator;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.reader.ProductManifestReader;
import com.ti.ccs.project.settings.ConfigurationSettings;

public interface IProjectCoreDelegateFactory {
    ProductDiscoveryManager.IParticipant getProductDiscoveryParticipant();

    ProductManifestReader.IDelegate getProductManifestReaderDelegate();

    BuildPreferences.IContributor getBuildPreferencesContributor();

    /**
     * Unlike the other getters, this one takes the ConfigurationSettings the contributor is for,
     * so a contributor can be made per settings object.
     */
    ConfigurationSettings.IContributor getConfigurationSettingsContributor(
        ConfigurationSettings configurationSettings);

    CCSMakefileGenerator.IParticipant getMakefileGenerationParticipant();

    /**
     * Impl returns null from all five methods, so callers must accept null as "no delegate".
     */
    static class Impl implements IProjectCoreDelegateFactory {
        @Override
        public ProductDiscoveryManager.IParticipant getProductDiscoveryParticipant() {
            return null;
        }

        @Override
        public ProductManifestReader.IDelegate getProductManifestReaderDelegate() {
            return null;
        }

        @Override
        public BuildPreferences.IContributor getBuildPreferencesContributor() {
            return null;
        }

        @Override
        public ConfigurationSettings.IContributor getConfigurationSettingsContributor(
                ConfigurationSettings configurationSettings) {
            return null;
        }

        @Override
        public CCSMakefileGenerator.IParticipant getMakefileGenerationParticipant() {
            return null;
        }
    }
}
