/*
 * Maps a build console verbosity level to output decisions: whether tool launch and completion are
 * announced, whether commands are echoed, and which extra compiler flags are added. The level is
 * fixed at construction or, when null, read from the preference on each call. AUTOMATIC is then
 * resolved from the buildable file count into MINIMAL, CONCISE or BALANCED. The overloads without
 * a count pass 0, so for them AUTOMATIC always becomes BALANCED. The Level enum converts between
 * localized labels, enum names and semicolon-separated policy strings.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BuildVerbosityPolicy
{

    public enum Level
    {
        /**
         * "Automatic" build log verbosity level behavior means to select the appropriate actual/pertinent build
         * log verbosity level based on the size of the resultant build (rather than being a specific verbosity
         * level in itself).  As such, the "AUTOMATIC" enum will never be returned by this tool.
         */
        AUTOMATIC,
        VERBOSE, BALANCED, CONCISE, MINIMAL;

        /**
         * Exact localized labels are tried first, so toString output converts back; then enum
         * names match case-insensitively. Null, blank or unrecognized text gives AUTOMATIC.
         */
        public static Level fromString(String s)
        {
            if (s == null || (s = s.trim()).length() == 0)
            {
                return Level.AUTOMATIC;
            }
            else
            {
                if (s.equals(ProjectCoreMessages.buildConsoleVerbosityPolicy_automatic))
                {
                    return Level.AUTOMATIC;
                }
                if (s.equals(ProjectCoreMessages.buildConsoleVerbosityPolicy_verbose))
                {
                    return Level.VERBOSE;
                }
                if (s.equals(ProjectCoreMessages.buildConsoleVerbosityPolicy_balanced))
                {
                    return Level.BALANCED;
                }
                if (s.equals(ProjectCoreMessages.buildConsoleVerbosityPolicy_concise))
                {
                    return Level.CONCISE;
                }
                if (s.equals(ProjectCoreMessages.buildConsoleVerbosityPolicy_minimal))
                {
                    return Level.MINIMAL;
                }
                try
                {
                    return Level.valueOf(s.toUpperCase(Locale.ENGLISH));
                }
                catch (IllegalArgumentException x)
                {
                    return Level.AUTOMATIC;
                }
            }
        }

        @Override
        public String toString()
        {
            if (this == AUTOMATIC)
            {
                return ProjectCoreMessages.buildConsoleVerbosityPolicy_automatic;
            }
            else if (this == VERBOSE)
            {
                return ProjectCoreMessages.buildConsoleVerbosityPolicy_verbose;
            }
            else if (this == BALANCED)
            {
                return ProjectCoreMessages.buildConsoleVerbosityPolicy_balanced;
            }
            else if (this == CONCISE)
            {
                return ProjectCoreMessages.buildConsoleVerbosityPolicy_concise;
            }
            else if (this == MINIMAL)
            {
                return ProjectCoreMessages.buildConsoleVerbosityPolicy_minimal;
            }
            else
            {
                return super.toString();
            }
        }

        public String[] getPolicy()
        {
            // Starts from the automatic policy; each later check replaces it, so exactly one
            // level's string is used.
            String policyString = ProjectCoreMessages.buildConsoleVerbosityPolicy_automatic_policy;
            if (this == AUTOMATIC)
            {
                policyString = ProjectCoreMessages.buildConsoleVerbosityPolicy_automatic_policy;
            }
            if (this == VERBOSE)
            {
                policyString = ProjectCoreMessages.buildConsoleVerbosityPolicy_verbose_policy;
            }
            if (this == BALANCED)
            {
                policyString = ProjectCoreMessages.buildConsoleVerbosityPolicy_balanced_policy;
            }
            if (this == CONCISE)
            {
                policyString = ProjectCoreMessages.buildConsoleVerbosityPolicy_concise_policy;
            }
            if (this == MINIMAL)
            {
                policyString = ProjectCoreMessages.buildConsoleVerbosityPolicy_minimal_policy;
            }
            // For example, "a ; b;c" splits into three elements: "a", "b" and "c".
            return policyString.split("\\s*;\\s*"); // split on semicolons possibly surrounded by whitespace
        }
    }

    public static BuildVerbosityPolicy getPolicyForLevel(Level verbosityLevel)
    {
        return new BuildVerbosityPolicy(verbosityLevel);
    }

    private BuildVerbosityPolicy(Level verbosityLevel)
    {
        this.verbosityLevel = verbosityLevel;
    }

    /**
     * With no fixed level, this shared instance follows the current preference on every query.
     */
    public final static BuildVerbosityPolicy INSTANCE = new BuildVerbosityPolicy(null);

    private final Level verbosityLevel;

    public boolean announceToolLaunchAndCompletion()
    {
        return announceToolLaunchAndCompletion(0);
    }

    /**
     * True for VERBOSE and BALANCED; under AUTOMATIC that means builds of 50 or fewer files.
     */
    public boolean announceToolLaunchAndCompletion(int buildableFileCount)
    {
        Level level = this.getVerbosityLevel(buildableFileCount);
        if (level == Level.VERBOSE || level == Level.BALANCED)
        {
            return true;
        }

        return false;
    }

    public boolean echoToolCommand()
    {
        return echoToolCommand(0);
    }

    /**
     * True for every level except MINIMAL; under AUTOMATIC that means builds of 100 or fewer
     * files.
     */
    public boolean echoToolCommand(int buildableFileCount)
    {
        Level level = this.getVerbosityLevel(buildableFileCount);
        if (level == Level.VERBOSE || level == Level.BALANCED || level == Level.CONCISE)
        {
            return true;
        }

        return false;
    }

    public List<String> appendCompilerFlags(CCStudioCoreTypes.ToolChain toolChain)
    {
        return appendCompilerFlags(0, toolChain);
    }

    /**
     * A null result means no extra flags; which list is returned depends on both the resolved
     * level and the toolchain.
     */
    public List<String> appendCompilerFlags(int buildableFileCount, CCStudioCoreTypes.ToolChain toolChain)
    {
        Level level = this.getVerbosityLevel(buildableFileCount);
        switch (level)
        {
            case VERBOSE:
                if (toolChain == CCStudioCoreTypes.ToolChain.TI)
                {
                    return Arrays.asList(new String[] {"--verbose"});
                }
                else if (toolChain == CCStudioCoreTypes.ToolChain.TICLANG || toolChain == CCStudioCoreTypes.ToolChain.GNU)
                {
                    return Arrays.asList(new String[] {"-v"});
                }
                else
                {
                    return null;
                }

            case CONCISE:
                if (toolChain == CCStudioCoreTypes.ToolChain.TI)
                {
                    return Arrays.asList(new String[] {"--quiet"});
                }
                // deliberate no-break: "CONCISE" equivalent to "MINIMAL" with respect to TI compiler

            case MINIMAL:
                // A non-TI toolchain arriving from CONCISE fails this check too and gets null, as
                // under MINIMAL.
                if (toolChain == CCStudioCoreTypes.ToolChain.TI)
                {
                    return Arrays.asList(new String[] {"--super_quiet"});
                }
                else
                {
                    return null; // no super-quiet flags for TICLANG and GNU toolchains
                }

            default:
                // "BALANCED" (and anything else): no additional flags
                return null;
        }
    }

    /**
     * Resolves the effective level. More than 100 files gives MINIMAL, 51 to 100 gives CONCISE,
     * and 50 or fewer gives BALANCED, so 120 gives MINIMAL, 75 gives CONCISE and exactly 50 gives
     * BALANCED.
     */
    private Level getVerbosityLevel(int buildableFileCount)
    {
        Level level = this.verbosityLevel;
        if (level == null)
        {
            level = ProjectCorePreferences.getBuildVerbosityLevel();
        }

        // Applies whether AUTOMATIC came from the constructor or from the preference, so AUTOMATIC
        // never leaves this method.
        if (level == Level.AUTOMATIC)
        {
            if (buildableFileCount > 100)
            {
                level = Level.MINIMAL;
            }
            else if (buildableFileCount > 50)
            {
                level = Level.CONCISE;
            }
            else
            {
                level = Level.BALANCED;
            }
        }

        return level;
    }

}
