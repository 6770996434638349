/*
 * Turns a build security level into concrete restrictions. DESKTOP allows parallel builds and adds
 * no limits. CLOUD disables parallel builds, returns a total time limit, adds a ulimit prefix on
 * Linux and adds error-limit flags for TI and GNU toolchains. The level comes from the
 * "-ccs.buildSecurityPolicy" application argument if it names one, else from the constructor
 * argument, else from the preference read on every getSecurityLevel call. The same argument can
 * also override the four numeric limits for the instance being built.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePreferences;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;

public class BuildSecurityPolicy
{

    public enum Level
    {
        DESKTOP, CLOUD;

        /**
         * Returns the localized label, not the enum name; fromString only accepts enum names.
         */
        @Override
        public String toString()
        {
            if (this == DESKTOP)
            {
                return ProjectCoreMessages.buildSecurityPolicy_desktop;
            }
            else if (this == CLOUD)
            {
                return ProjectCoreMessages.buildSecurityPolicy_cloud;
            }
            else
            {
                return super.toString();
            }
        }

        /**
         * Null or blank input yields null, meaning no level chosen; enum names match
         * case-insensitively, so " cloud " gives CLOUD, and any other text falls back to DESKTOP.
         */
        public static Level fromString(String s)
        {
            if (s == null || (s = s.trim()).length() == 0)
            {
                return null;
            }
            else
            {
                try
                {
                    return Level.valueOf(s.toUpperCase(Locale.ENGLISH));
                }
                catch (IllegalArgumentException x)
                {
                    return Level.DESKTOP;
                }
            }
        }
    }

    public static BuildSecurityPolicy getPolicyForLevel(Level securityLevel)
    {
        return new BuildSecurityPolicy(securityLevel);
    }

    private BuildSecurityPolicy(Level securityLevel)
    {
        // Application arguments are parsed in every constructor, including the one that creates
        // INSTANCE, and an argument-supplied level beats the parameter.
        Level securityLevelOverride = parseArguments(Platform.getApplicationArgs());
        this.securityLevel = securityLevelOverride != null ? securityLevelOverride : securityLevel;
    }

    public static String ARG__BUILD_SECURITY_POLICY = "-ccs.buildSecurityPolicy";

    private final Level securityLevel;

    /**
     * Class-wide defaults copied into per-instance fields that parseArguments may overwrite.
     */
    private static int TOTAL_TIME_LIMIT = 300;

    private static int PER_FILE_TIME_LIMIT = 10; // seconds

    private static int PER_FILE_ERROR_LIMIT = 10;

    private static int PER_FILE_STACK_LIMIT = 1024; // kB

    /**
     * Created with no fixed level, so its level follows the preference unless the application
     * argument sets one.
     */
    public final static BuildSecurityPolicy INSTANCE = new BuildSecurityPolicy(null);

    /**
     * Per-instance limits start at the class defaults; only parseArguments changes them.
     */
    private int totalTimeLimit = TOTAL_TIME_LIMIT;

    private int perFileTimeLimit = PER_FILE_TIME_LIMIT;

    private int perFileErrorLimit = PER_FILE_ERROR_LIMIT;

    private int perFileStackLimit = PER_FILE_STACK_LIMIT;

    public boolean stopAtFirstError()
    {
        return false;
    }

    public boolean allowParallelBuild()
    {
        switch (getSecurityLevel())
        {
            case DESKTOP:
                return true;

            case CLOUD:
                return false;
        }

        return false;
    }

    public int limitTotalBuildTime()
    {
        switch (getSecurityLevel())
        {
            case DESKTOP:
                return 0;

            case CLOUD:
                return this.totalTimeLimit;
        }

        return 0;
    }

    public String limitPerFileResources()
    {
        // Off Linux no prefix is produced, whatever the level.
        if (!Platform.OS_LINUX.equals(Platform.getOS()))
        {
            return null;
        }

        switch (getSecurityLevel())
        {
            case DESKTOP:
                return null;

            case CLOUD:
                // With default limits this yields "ulimit -t 10 ; ulimit -s 1024 ; ", whose
                // trailing separator lets it sit directly before a command.
                return MessageFormat.format("ulimit -t {0} ; ulimit -s {1} ; ", Integer.toString(perFileTimeLimit), Integer.toString(perFileStackLimit));
        }

        return null;
    }

    public List<String> appendCompilerFlags(CCStudioCoreTypes.ToolChain toolChain)
    {
        switch (getSecurityLevel())
        {
            case DESKTOP:
                return null;

            case CLOUD:
                // Under CLOUD, toolchains other than TI and GNU fall out of the switch and receive
                // null.
                if (toolChain == CCStudioCoreTypes.ToolChain.TI)
                {
                    // The diagnostic number is passed through as written; the error limit comes
                    // from perFileErrorLimit, giving "--set_error_limit=10" by default.
                    return Arrays.asList(new String[] {"--diag_error=66", "--set_error_limit=" + perFileErrorLimit});
                }
                else if (toolChain == CCStudioCoreTypes.ToolChain.GNU)
                {
                    return Arrays.asList("-fmax-errors=" + perFileErrorLimit);
                }
        }

        return null;
    }

    public List<String> appendLinkerFlags(CCStudioCoreTypes.ToolChain toolChain)
    {
        switch (getSecurityLevel())
        {
            case DESKTOP:
                return null;

            case CLOUD:
                if (toolChain == CCStudioCoreTypes.ToolChain.TI)
                {
                    // Linker flags mirror the compiler ones, except that TI gets no diagnostic
                    // promotion here.
                    return Arrays.asList("--set_error_limit=" + perFileErrorLimit);
                }
                else if (toolChain == CCStudioCoreTypes.ToolChain.GNU)
                {
                    return Arrays.asList("-fmax-errors=" + perFileErrorLimit);
                }
        }

        return null;
    }

    public Level getSecurityLevel()
    {
        // A level fixed at construction wins; otherwise the preference is consulted on every call,
        // so later preference changes take effect.
        if (this.securityLevel != null)
        {
            return this.securityLevel;
        }
        return ProjectCorePreferences.getBuildSecurityLevel();
    }

    /**
     * Acts only on the first "-ccs.buildSecurityPolicy" that has a following argument. That
     * argument is a comma-separated list of key:value pairs, so "level:cloud,totalTimeLimit:60"
     * gives CLOUD and a total limit of 60. Unknown keys and entries without a colon are ignored,
     * and a later "level" entry replaces an earlier one. A non-integer limit makes
     * Integer.parseInt throw NumberFormatException out of the constructor.
     */
    private Level parseArguments(String[] args)
    {
        if (args.length == 0)
        {
            return null;
        }

        Level level = null;

        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];

            if (ARG__BUILD_SECURITY_POLICY.equals(arg) && isParameterAvailable(args, i))
            {
                // Pre-increment consumes the value so it is not examined as a flag.
                String policy = args[++i];

                for (String param : policy.split(","))
                {
                    // The split limit of 2 keeps any further colons inside the value.
                    String[] pair = param.split(":", 2);
                    if (pair.length == 2)
                    {
                        if ("level".equals(pair[0]))
                        {
                            level = Level.fromString(pair[1]);
                        }

                        if ("totalTimeLimit".equals(pair[0]))
                        {
                            totalTimeLimit = Integer.parseInt(pair[1]);
                        }
                        else if ("perFileTimeLimit".equals(pair[0]))
                        {
                            perFileTimeLimit = Integer.parseInt(pair[1]);
                        }
                        else if ("perFileErrorLimit".equals(pair[0]))
                        {
                            perFileErrorLimit = Integer.parseInt(pair[1]);
                        }
                        else if ("perFileStackLimit".equals(pair[0]))
                        {
                            perFileStackLimit = Integer.parseInt(pair[1]);
                        }
                    }
                }

                // Returns null when the policy had no level key, leaving the constructor argument
                // or preference in charge, while any parsed limits still apply.
                return level;
            }
        }

        return level;
    }

    /**
     * True only when at least one argument follows argIndex, so a flag given as the last argument
     * is ignored.
     */
    private static boolean isParameterAvailable(String[] args, int argIndex)
    {
        if (argIndex < args.length - 1)
        {
            // valid argIndex is 0 through args.length - 2, so argIndex + 1 is a valid parameter
            return true;
        }

        return false;
    }

}
