/*
 * Walks a project template collection as a visitor, entering only the empty project templates
 * group, to find a template reference whose id starts with the empty assembly-only fragment
 * prefix. The visitor methods can only return whether to go on, so the match goes back through a
 * one-element array that the caller supplies and reads after the walk.
 */
package com.ti.ccs.project.services;

import com.ti.ccs.project.templates.ProjectTemplateCollection;
import com.ti.ccs.project.templates.ProjectTemplateGroup;
import com.ti.ccs.project.templates.ProjectTemplateReference;

class ProjectCreatorProjectCreateCommandClosure implements ProjectTemplateCollection.IProjectTemplateCollectionVisitor
{
    final ProjectCreator.ProjectCreateCommand command;
    
    private final ProjectTemplateReference [] foundTemplate;
    
    ProjectCreatorProjectCreateCommandClosure(ProjectCreator.ProjectCreateCommand command, ProjectTemplateReference [] foundTemplate)
    {
        this.command = command;
        this.foundTemplate = foundTemplate;
    }

    // Only descend into the empty project templates group.
    public boolean visit(ProjectTemplateGroup target, ProjectTemplateGroup parent)
    {
        return target.getId().equals("com.ti.ccs.project.emptyProjectTemplates");
    }

    // Keep visiting until the empty assembly-only template has been found.
    public boolean visit(ProjectTemplateReference target, ProjectTemplateGroup parent)
    {
        if (target.getId().startsWith("com.ti.ccs.project.templates.fragment.emptyAssemblyOnly"))
        {
            foundTemplate[0] = target;
        }
        
        // Once element 0 is set, returning false tells the traversal to stop.
        return foundTemplate[0] == null;
    }

};
