/*
 * Holds shared string identifiers for build tools, content types, the error parser and problem
 * markers. It also holds two read-only sets that collect the supported base tool ids and content
 * type ids.
 */
package com.ti.ccs.project;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ProjectCoreConstants {
    public static final String BASETOOL_ID__COMPILER = "com.ti.ccstudio.buildDefinitions.baseCompilerTool";
    public static final String BASETOOL_ID__LINKER = "com.ti.ccstudio.buildDefinitions.baseLinkerTool";
    public static final String BASETOOL_ID__ARCHIVER = "com.ti.ccstudio.buildDefinitions.baseArchiverTool";
    public static final String BASETOOL_ID__SYSCONFIG = "com.ti.ccstudio.buildDefinitions.baseSysConfigTool";
    public static final String BASETOOL_ID__OPTISHARE = "com.ti.ccstudio.buildDefinitions.baseOptiShareTool";
    public static final String BASETOOL_ID__HEX = "com.ti.ccstudio.buildDefinitions.baseHexTool";
    public static final String BASETOOL_ID__CUSTOM_POST_BUILD = "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool";
    /**
     * A LinkedHashSet keeps insertion order, so iterating SUPPORTED_TOOL_TYPES yields the compiler
     * id first and the custom post-build id last.
     */
    private final static Set<String> supportedToolTypes = new LinkedHashSet<String>();
    static {
        supportedToolTypes.add(BASETOOL_ID__COMPILER);
        supportedToolTypes.add(BASETOOL_ID__LINKER);
        supportedToolTypes.add(BASETOOL_ID__ARCHIVER);
        supportedToolTypes.add(BASETOOL_ID__SYSCONFIG);
        supportedToolTypes.add(BASETOOL_ID__OPTISHARE);
        supportedToolTypes.add(BASETOOL_ID__HEX);
        supportedToolTypes.add(BASETOOL_ID__CUSTOM_POST_BUILD);
    }
    /**
     * This field must stay after the supportedToolTypes declaration: static initializers run in
     * textual order, and unmodifiableSet would be handed null if it came first. The view rejects
     * add and remove with UnsupportedOperationException.
     */
    public final static Set<String> SUPPORTED_TOOL_TYPES = Collections.unmodifiableSet(supportedToolTypes);

    /**
     * Sysconfig, optishare and custom post-build each have both a base id and this separate
     * extension id; only the base ids are in SUPPORTED_TOOL_TYPES.
     */
    public static final String EXTTOOL_ID__SYSCONFIG = "com.ti.ccstudio.buildDefinitions.sysConfig";
    public static final String EXTTOOL_ID__OPTISHARE = "com.ti.ccstudio.buildDefinitions.optiShare";
    public static final String EXTTOOL_ID__CUSTOM_POST_BUILD = "com.ti.ccstudio.buildDefinitions.customPostBuildTool";

    /**
     * These tags are appended after a colon to the hex base tool id to form the two sub-tool ids
     * below.
     */
    public static final String TOOL_TAG__HEX = "hex";
    public static final String TOOL_TAG__OBJCOPY = "objcopy";

    /**
     * Worked value: the result is "com.ti.ccstudio.buildDefinitions.baseHexTool:hex". Because the
     * left side is already a String, the char ':' is appended as a character, not as its numeric
     * code.
     */
    public static final String SUBTOOL_ID__HEX = BASETOOL_ID__HEX + ':' + TOOL_TAG__HEX;
    public static final String SUBTOOL_ID__OBJCOPY = BASETOOL_ID__HEX + ':' + TOOL_TAG__OBJCOPY;

    public static final String MAKEVAR__CUSTOM_TOOL_OUTPUTS = "CUSTOM_TOOL_OUTPUTS";

    public static final String CONTENT_TYPE__C       = "com.ti.ccs.project.cSource";
    public static final String CONTENT_TYPE__H       = "com.ti.ccs.project.cHeader";
    public static final String CONTENT_TYPE__CPP     = "com.ti.ccs.project.cxxSource";
    public static final String CONTENT_TYPE__HPP     = "com.ti.ccs.project.cxxHeader";
    public static final String CONTENT_TYPE__ASM     = "com.ti.ccs.project.asmSource";
    public static final String CONTENT_TYPE__OBJ     = "com.ti.ccs.project.compiledObjectFile";
    public static final String CONTENT_TYPE__OUT     = "com.ti.ccs.project.executableFile";
    public static final String CONTENT_TYPE__CMD     = "com.ti.ccs.project.linkerCommandFile";
    public static final String CONTENT_TYPE__OPT     = "com.ti.ccs.project.commandOptionFile";
    public static final String CONTENT_TYPE__SYSCONFIG = "com.ti.ccs.project.sysConfigScript";
    public static final String CONTENT_TYPE__SYSTEM_XML = "com.ti.ccs.project.systemProjectConfiguration";
    public static final String CONTENT_TYPE__CCXML    = "com.ti.ccs.project.targetConfiguration";

    /**
     * This follows the same pattern as the tool set: insertion-ordered, filled with all twelve
     * content type ids, and exposed read-only below.
     */
    private final static Set<String> supportedContentTypes = new LinkedHashSet<String>();
    static {
        supportedContentTypes.add(CONTENT_TYPE__C      );
        supportedContentTypes.add(CONTENT_TYPE__H      );
	    // The odd indentation on this line has no effect; the CPP id is added third, like the
	    // others in declaration order.
	    supportedContentTypes.add(CONTENT_TYPE__CPP    );
        supportedContentTypes.add(CONTENT_TYPE__HPP    );
        supportedContentTypes.add(CONTENT_TYPE__ASM    );
        supportedContentTypes.add(CONTENT_TYPE__OBJ    );
        supportedContentTypes.add(CONTENT_TYPE__OUT    );
        supportedContentTypes.add(CONTENT_TYPE__CMD    );
        supportedContentTypes.add(CONTENT_TYPE__OPT    );
        supportedContentTypes.add(CONTENT_TYPE__SYSCONFIG);
        supportedContentTypes.add(CONTENT_TYPE__SYSTEM_XML);
        supportedContentTypes.add(CONTENT_TYPE__CCXML  );
    }
    /**
     * This must stay after supportedContentTypes and its static block, for the same textual-order
     * reason as SUPPORTED_TOOL_TYPES.
     */
    public final static Set<String> SUPPORTED_CONTENT_TYPES = Collections.unmodifiableSet(supportedContentTypes);

    public static final String ERROR_PARSER_ID__COFF = "com.ti.ccs.errorparser.CompilerErrorParser_TI";

    public static final String TI_PROBLEM_MARKER = "com.ti.ccs.project.problemmarker";
    public static final String TI_DUMMY_MARKER = "com.ti.ccs.project.dummymarker";
    public static final String TI_ADVICE_MARKER = "com.ti.ccs.project.advicemarker";
    public static final String TI_OPT_ADVICE_MARKER = "com.ti.ccs.project.optimizationAdviceMarker";
    public static final String TI_POWER_ADVICE_MARKER = "com.ti.ccs.project.powerAdviceMarker";
    public static final String TI_MISRA_ADVICE_MARKER = "com.ti.ccs.project.misraAdviceMarker";
    public static final String TI_PERF_ADVICE_MARKER = "com.ti.ccs.project.performanceAdviceMarker";
    public static final String TI_SYSCONFIG_MARKER = "com.ti.ccs.project.sysConfigMarker";
    public static final String TI_CLANG_TIDY_DIAGNOSTIC_MARKER = "com.ti.ccs.project.clangTidyDiagnosticMarker";

    /**
     * Convenience constant that represents an empty URI.
     */
    public static final URI EMPTY_URI = URI.create("");
}
