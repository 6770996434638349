package com.ti.ccs.project.templates;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.settings.ProjectAttributes;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class used to work with collections of project templates.
 * Templates are organized into groups, which can be navigated
 * from the root groups down or visited with a
 * {@link IProjectTemplateCollectionVisitor}.
 */
public class ProjectTemplateCollection
{
   /**
    * A comparator used to sort template objects in a collection.
    */
   private static final Comparator<ITemplateObject> COMPARATOR =
      new Comparator <ITemplateObject> ()
      {
         /*
          * (non-Javadoc)
          * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
          */
         public int compare(ITemplateObject o1, ITemplateObject o2)
         {
            // templates go first, groups last
            if(o1.getClass() != o2.getClass())
            {
               // When the classes differ, only a template reference sorts first; any other class
               // of o1 sorts after o2, which puts groups after templates.
               if(o1.getClass() == ProjectTemplateReference.class)
               {
                  return -1;
               }
               else
               {
                  return 1;
               }
            }

            // the same object?
            if(o1.getId().equals(o2.getId())) return 0;

            // templates and groups are ordered by name,
            // except that SYS/BIOS groups come before DSP/BIOS groups
            String name1 = o1.getName();
            String name2 = o2.getName();

            if(o1.getClass() == ProjectTemplateGroup.class)
            {
               // empty project templates goes first
               // followed by basic examples templates,
               // other examples templates go last.
               if(o1.getId().equals("com.ti.ccs.project.emptyProjectTemplates"))
               {
                  // Checks run in a fixed order (empty group, then basic examples, then other
                  // examples), testing o1 before o2 each time. Equal ids already returned 0 above,
                  // so both sides never match the same id here.
                  return -1;
               }

               if(o2.getId().equals("com.ti.ccs.project.emptyProjectTemplates"))
               {
                  return 1;
               }

               if(o1.getId().equals("com.ti.ccs.project.basicExampleTemplates"))
               {
                  return -1;
               }

               if(o2.getId().equals("com.ti.ccs.project.basicExampleTemplates"))
               {
                  return 1;
               }

               // The other-examples group sorts after every other group, whatever its name.
               if(o1.getId().equals("com.ti.ccs.project.otherExampleTemplates"))
               {
                  return 1;
               }

               if(o2.getId().equals("com.ti.ccs.project.otherExampleTemplates"))
               {
                  return -1;
               }

               // sys bios
               if(name1.startsWith("SYS/BIOS"))
               {
                  // Every SYS/BIOS name collapses to one key, so SYS/BIOS groups compare equal to
                  // each other and keep the order they had before sorting, since Collections.sort
                  // is stable.
                  name1 = "SYS/BIOS 1";
               }

               if(name2.startsWith("SYS/BIOS"))
               {
                  name2 = "SYS/BIOS 1";
               }

               // dsp bios
               if(name1.startsWith("DSP/BIOS"))
               {
                  // "SYS/BIOS 2" sorts after "SYS/BIOS 1", so a group named "DSP/BIOS v5" lands
                  // after every SYS/BIOS group, even though "D" precedes "S".
                  name1 = "SYS/BIOS 2";
               }

               if(name2.startsWith("DSP/BIOS"))
               {
                  name2 = "SYS/BIOS 2";
               }
            }
            else
            if(o1.getClass() == ProjectTemplateReference.class)
            {
               // empty project templates come first
               if(o1.getId().startsWith("com.ti.ccs.project.emptyProjectTemplate"))
               {
                  // This is a prefix match, so any id beginning with this string counts as an
                  // empty project template. Ids beginning with "emptyProjectWithMainTemplate"
                  // differ after "emptyProject" and fall through to the next check.
                  return -1;
               }

               // empty project templates come first
               if(o2.getId().startsWith("com.ti.ccs.project.emptyProjectTemplate"))
               {
                  return 1;
               }

               // empty project with main templates come next
               if(o1.getId().startsWith("com.ti.ccs.project.emptyProjectWithMainTemplate"))
               {
                  return -1;
               }

               // empty project with main templates come next
               if(o2.getId().startsWith("com.ti.ccs.project.emptyProjectWithMainTemplate"))
               {
                  return 1;
               }
            }
            
            // default case
            return name1.compareTo(name2);
         }
      };

   /**
    * This interface is used by the
    * {@link ProjectTemplateCollection#accept(IProjectTemplateCollectionVisitor)}
    * method to provide customized handling of template groups and
    * templates in the collection.
    */
   public static interface IProjectTemplateCollectionVisitor
   {
      /**
       * Called when a group is encountered in the collection.
       * 
       * @param group - the group to visit
       * @param parentGroup - the parent group, or null if top-level
       * @return false to skip visiting the group's children
       */
      boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup);

      /**
       * Called when a project template is encountered in the collection.
       * @param template - the template to visit
       * @param parentGroup - the template's parent group
       * @return false if the parsing of the collection is to stop
       */
      boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup);
   }

   /**
    * This is fetched once when the class is initialized, so the plugin's default instance must
    * exist before this class is first used.
    */
   private static final ProjectCorePlugin REGISTRY =
      ProjectCorePlugin.getDefault();

   private final Set<ProjectTemplateGroup> rootGroups;
   private final Map<ProjectTemplateGroup,Set<ITemplateObject>> groupsToChildren;
   private final Map<ProjectTemplateGroup,Set<ITemplateObject>> groupsToChildren_sorted;
   private final Map<ITemplateObject,ProjectTemplateGroup> childrenToGroups;
   /**
    * Besides real ids, this index holds the two well-known alias keys set in addTemplate.
    */
   private final Map<String,ProjectTemplateReference> templateIndex;
   private final ProjectTemplateGroup otherExamplesGroup;

   /**
    * Constructs a new project templates collection
    * 
    * @param templates - the templates out of which to construct the groups
    * @param context - project attributes context to be used to customize type-specific templates
    * @param excludeFragmentTemplates - true if fragment templates are to be excluded from the collection
    * @param excludeWholeTemplates - true if whole templates are to be excluded from the collection
    */
   public ProjectTemplateCollection(final Set<ProjectTemplate> templates, final ProjectAttributes context,
      boolean excludeFragmentTemplates, boolean excludeWholeTemplates)
   {
      // only the root groups are sorted during construction
      rootGroups = new LinkedHashSet<ProjectTemplateGroup>();
      // Insertion-ordered maps keep the order in which groups were registered.
      groupsToChildren = new LinkedHashMap<ProjectTemplateGroup,Set<ITemplateObject>>();
      groupsToChildren_sorted = new LinkedHashMap<ProjectTemplateGroup,Set<ITemplateObject>>();
      childrenToGroups = new LinkedHashMap<ITemplateObject,ProjectTemplateGroup>();

      // create a template index
      templateIndex = new HashMap<String,ProjectTemplateReference>();

      // access other examples group now - will contain templates which don't
      // declare their parent
      otherExamplesGroup = REGISTRY.getProjectTemplateGroup("com.ti.ccs.project.otherExampleTemplates");

      // iterate over all given templates
      for(final ProjectTemplate template : templates)
      {
         // skip the ones which don't match the context
         if(!isRelevant(template, context))
         {
            // The context filter runs before the fragment flags, so irrelevant templates are
            // dropped whatever the flags say.
            continue;
         }

         // skip templates which we do not need
         if(excludeFragmentTemplates && template.isFragment())
         {
            continue;
         }

         // Fragment and whole templates are opposites, so setting both exclude flags skips every
         // template and leaves the collection empty.
         if(excludeWholeTemplates && !template.isFragment())
         {
            continue;
         }

         // add this template as a reference to the global structure - recursively
         addTemplate(new ProjectTemplateReference(template, context));
      }

      // sort the top-level groups
      sort(rootGroups);
   }

   /**
    * Adds a new template to the collection.
    * 
    * @param template - the template to be added to the collection
    */
   public void addTemplate(ProjectTemplateReference template)
   {
      // hook it up - recursively
      this.addObject(template, new HashSet<ProjectTemplateGroup>());
      // The index is keyed by id, so a later template with the same id replaces the earlier one
      // here, while both stay linked into their groups.
      templateIndex.put(template.getId(), template);
      
      
      // Every matching id overwrites this alias, so if several templates match, the one added last
      // is found under the well-known id.
      if(template.getId().startsWith("com.ti.ccs.project.emptyProjectTemplate"))
      {
         // index the "empty project" template under a separate well-known id
         templateIndex.put("com.ti.ccs.project.emptyProjectTemplate", template);
      }
      
      if(template.getId().startsWith("com.ti.ccs.project.emptyProjectWithMainTemplate"))
      {
         // index the "empty project with main" template under a separate well-known id
         templateIndex.put("com.ti.ccs.project.emptyProjectWithMainTemplate", template);
      }
   }

   /**
    * Returns a set of root group references.
    * @return a set of root group references
    */
   public Set<ProjectTemplateGroup> getRootGroups()
   {
      // This is a read-only view, not a copy. It also shows root groups added later through
      // addTemplate, and those are not sorted.
      return Collections.unmodifiableSet(rootGroups);
   }

   /**
    * Returns the sorted children of a given group. The method will return an
    * empty set if there are no children for a given parent.
    * 
    * @param group - the group for which to return children
    * @return the set of children (possibly empty)
    */
   public Set<ITemplateObject> getChildren(ProjectTemplateGroup group)
   {
      // get original set
      Set<ITemplateObject> children = groupsToChildren.get(group);

      // empty?
      if(children == null)
      {
         // A new empty set is built on each call and never stored, so changes to it never reach
         // the collection.
         return new HashSet<ITemplateObject>();
      }

      // already sorted?
      Set<ITemplateObject> children_sorted = groupsToChildren_sorted.get(group);
      if(children_sorted == null)
      {
         // sort() reorders the same set object and returns it, so this cache and groupsToChildren
         // share one instance. Children added later through addTemplate are appended at the end
         // and are not sorted again.
         groupsToChildren_sorted.put(group, children_sorted = sort(children));
      }

      return children_sorted;
   }

   /**
    * Returns a reference to the parent of a specified template or group.
    * 
    * @param object - the group or template for which to return the parent.
    * @return the first group registered as parent of the specified object.
    */
   public ProjectTemplateGroup getGroup(ITemplateObject object)
   {
      return childrenToGroups.get(object);
   }

   /**
    * Returns a project template bearing the specified id. 
    * 
    * @param id The Id of the project template to find.
    * @return A project template with the specified id. Null if no such template exists.
    */
   public ProjectTemplateReference findTemplate(String id)
   {
      return templateIndex.get(id);
   }

   /**
    * Use this method to visit all groups in this collection.
    * 
    * @param v the collection visitor
    */
   public void accept(IProjectTemplateCollectionVisitor v)
   {
      // check each root
      for(ProjectTemplateGroup group : getRootGroups())
      {
         // visit the root group
         boolean keepGoing = visit(group, null, v);

         // check if we reached an unwanted state
         if(!keepGoing) break;
      }
   }

   /**
    * Visits a group recursively looking for all children, sub-groups and sub-templates.
    * 
    * @param group - the current group under consideration
    * @param parentGroup - the group's parent (if any)
    * @param v - the visitor
    * @return true to continue visiting, false to "quit" immediately
    */
   private boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup, IProjectTemplateCollectionVisitor v)
   {
      // "visit" the current group
      boolean visitChildren = v.visit(group, parentGroup);

      // check if we continue recursively
      boolean keepGoing = true;
      // A group visit returning false only skips that group's children. keepGoing stays true, so
      // the walk continues with the group's siblings.
      if(visitChildren)
      {
         // visit each child
         for(ITemplateObject child : this.getChildren(group))
         {
            // A false result from a template visit, or from anywhere in a nested group's subtree,
            // stops the whole walk, including the remaining root groups.
            if(child instanceof ProjectTemplateGroup)
            {
               // recurse
               keepGoing = keepGoing && visit((ProjectTemplateGroup)child, group, v);
            }
            else
            if(child instanceof ProjectTemplateReference)
            {
               // visit the project
               keepGoing = keepGoing && v.visit((ProjectTemplateReference)child, group);
            }

            // check if we reached an unwanted state
            if(!keepGoing) break;
         }

         // all done with this level of the collection
      }

      // return the combined flag
      return keepGoing;
   }

   /**
    * Adds an object to the collection - recursively. If the object declares parent
    * groups, it is added to each of them. Otherwise templates are added to the other
    * examples group and groups are placed at the root level.
    * 
    * @param object - the object to be added
    * @param recursionTrace - recursion trace (used to protect against loops)
    */
   private void addObject(ITemplateObject object, Set<ProjectTemplateGroup> recursionTrace)
   {
      // does the object declare any parents?
      if(!object.getParentGroups().isEmpty())
      {
         // add the object to all parents
         for(String parentGroupId : object.getParentGroups())
         {
            // An object that declares several parents is linked under each of them, so one
            // template can appear in several groups.
            ProjectTemplateGroup parentGroup = REGISTRY.getProjectTemplateGroup(parentGroupId, true);

            // add parent
            addObject(object, parentGroup, recursionTrace);
         }
      }
      else
      // no parent declared
      {
         // if template, add to other examples group
         if(object instanceof ProjectTemplateReference)
         {
            // A template with no declared parent goes under the other-examples group. A group with
            // no parent becomes a root, and this is the only place rootGroups is filled.
            addObject(object, otherExamplesGroup, recursionTrace);
         }
         else
         {
            // otherwise root group (can happen if group contributed w/o a parent declaration)
            rootGroups.add((ProjectTemplateGroup)object);
         }
      }
   }

   /**
    * Add a child to the group, recursively.
    * 
    * @param object - the object to add
    * @param parentGroup - the group to add the object to
    * @param recursionTrace - recursion trace (used to protect against loops)
    */
   private void addObject(ITemplateObject object, ProjectTemplateGroup parentGroup, Set<ProjectTemplateGroup> recursionTrace)
   {
      // is group already in trace?
      if(!recursionTrace.contains(parentGroup))
      {
         // extend the trace with the parent group
         Set<ProjectTemplateGroup> downstreamTrace = new HashSet<ProjectTemplateGroup>(recursionTrace);
         // The trace is copied for each branch, so only ancestors on the current path count as a
         // loop. A group reached through two separate paths is processed on each path. When a loop
         // is found the upward walk stops, but the child is still linked below.
         downstreamTrace.add(parentGroup);

         // add it to the global structure
         addObject(parentGroup, downstreamTrace);
      }

      // get existing children (if any)
      Set<ITemplateObject> children = groupsToChildren.get(parentGroup);

      // create new set(s) as needed
      if(children == null)
      {
         // The LinkedHashSet keeps insertion order until getChildren sorts it. A child added twice
         // to the same group is stored once.
         groupsToChildren.put(parentGroup, children = new LinkedHashSet<ITemplateObject>());
      }

      // add child to set
      children.add(object);

      // save upward navigation information
      ProjectTemplateGroup registeredParentGroup = childrenToGroups.get(object);
      if(registeredParentGroup == null)
      {
         // Only the first parent is recorded, so getGroup reports the first parent, even for an
         // object listed under several groups.
         childrenToGroups.put(object, parentGroup);
      }
   }
   
   /**
    * Returns true if this project template matches our selected project attributes.
    * @param template - the template to check
    * @param context - the project attributes to match
    */
   private boolean isRelevant(ProjectTemplate template, ProjectAttributes context)
   {
      // where does this template expect its outputs?
      if(template.getOutputType() == null)
      {
         // no output type is only good for executables, static libraries and the default type
         if(context.outputType != OutputType.EXECUTABLE &&
            context.outputType != OutputType.STATIC_LIBRARY &&
            context.outputType != OutputType.DEFAULT)
         {
            // A template without an output type is offered only for executable, static library and
            // default contexts. A typed template must instead pass OutputType.isSubTypeOf against
            // the context's type.
            return false;
         }
      }
      else
      // output type specified 
      {
         // perform the test and return
         return (template.getOutputType().isSubTypeOf(context.outputType));   
      }

      // well...must be good to go at this point!
      return true;
   }

   /**
    * Sorts a given set of objects with {@link #COMPARATOR} and refills the
    * set in that order, so an insertion-ordered set keeps the sorted order
    * for reuse - this way we avoid re-sorting later on.
    * 
    * @param set - the set to sort
    * @return the same set, refilled in sorted order
    */
   private static <T extends ITemplateObject> Set<T> sort(Set<T> set)
   {
      // use list
      List<T> list = new LinkedList<T>(set);

      // all we want is to sort it
      Collections.sort(list, COMPARATOR);

      // recreate set
      set.clear();
      // Refilling keeps the sorted order only because the sets passed in are insertion-ordered.
      // Nothing is dropped when the comparator returns 0, since set membership uses equals, not
      // the comparator.
      set.addAll(list);

      // original set reused
      return set;
   }
}
