package com.ti.ccs.project.templates;

import com.ti.ccs.project.settings.ProjectAttributes;
import com.ti.ccs.project.settings.ProjectAttributes.Applicability;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Templates applicability element.
 */
public final class ProjectTemplateApplicability {

  /**
   * Conditions are combined with OR. An empty set matches every context.
   */
  private final Set<Applicability> when = new HashSet<Applicability>();
  private final Set<Applicability> except = new HashSet<Applicability>();
  private final Set<ProjectTemplate> templates = new HashSet<ProjectTemplate>();

  /**
   * Add global applicability conditions that this template must match in order to belong to that references by this element.
   * 
   * @param test Set of applicability conditions to be added in logical 'OR'.
   */
  public void addWhen(Set<Applicability> test) {
    // test must not be null, because addAll throws on a null collection.
    when.addAll(test);
  }

  /**
   * Add global applicability conditions that this template must not match in order to belong to that reference by this element.
   * 
   * @param test Set of applicability conditions to be added in logical 'OR'.
   */
  public void addExcept(Set<Applicability> test) {
    except.addAll(test);
  }

  /**
   * True when at least one when-condition matches, or none are defined, and no except-condition
   * matches. An exclusion always wins over an inclusion.
   */
  public boolean matches(ProjectAttributes context) {
    // Try to match included conditions.
    boolean matchFound = when.isEmpty();
    for (Applicability when : this.when) {
      if (when.matches(context)) {
        matchFound = true;

        break;
      }
    }
    if (!matchFound) {
      return false;
    }

    // Try to check if an excluded match is found.
    for (Applicability except : this.except) {
      if (except.matches(context)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Add a reference to a list project templates defined within this package.
   */
  public void addTemplates(Set<ProjectTemplate> templates) {
    // Null is ignored here, unlike addWhen and addExcept.
    if (templates == null) {
      return;
    }

    this.templates.addAll(templates);
  }

  /**
   * Get set of all templates referenced by this applicability object.
   * 
   * @return Unmodifiable set of referenced project templates.
   */
  public Set<ProjectTemplate> getTemplates(ProjectAttributes context) {
    //TODO: Implement logic
    return Collections.unmodifiableSet(templates);
  }

} /* class ProjectTemplateApplicability */
