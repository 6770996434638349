/*
 * Applies source-specific options only to file names of content type com.ti.ccs.project.cSource,
 * checked through ProjectCoreUtils.
 */
package com.ti.ccs.project.options;

import com.ti.ccs.project.ProjectCoreUtils;

public class SourceSpecificOptionApplicability_C extends SourceSpecificOptionApplicability
{
  @Override
  public boolean isApplicableTo(String sourceFileName)
  {
    return ProjectCoreUtils.isFileOfContentType(sourceFileName, "com.ti.ccs.project.cSource");
  }
}
