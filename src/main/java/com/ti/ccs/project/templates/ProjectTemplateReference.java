package com.ti.ccs.project.templates;

import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ProjectAttributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * {@link ProjectTemplateReference} is a facade for a {@link ProjectTemplate}.
 * It resolves macros in the template information using a project attributes
 * context and caches the resolved values. A reference may delegate to another
 * reference, in which case the resolved values are taken from that reference.
 */
public class ProjectTemplateReference implements IProjectTemplate
{
   protected final ProjectTemplate reference;
   protected final ProjectTemplateReference delegate;
   protected final ProjectAttributes context;
   
   /**
    * Each cache field stays null until first requested. A value that resolves to null is never
    * remembered and is resolved again on every call.
    */
   private String name;
   private String description;
   private FileData linkerCommandFile;
   private FileData runtimeSupportLibrary;
   private String compilerBuildOptions;
   private String compilerBuildOptions_c;
   private String compilerBuildOptions_cpp;
   private String compilerBuildOptions_asm;
   private String linkerBuildOptions;
   private String archiverBuildOptions;
   private String sysConfigBuildOptions;
   private String optiShareBuildOptions;
   private String optiShareLinkerBuildOptions;
   private String optiShareOptimizedOutputPattern;
   private String optiShareOptimizedLinkInfoPattern;
   private String hexBuildOptions;
   private String objcopyBuildOptions;
   private String preBuildStep;
   private String postBuildStep;
   private Set<FileData> files;
   private Set<PathVariableData> pathVariables;
   private Set<BuildVariableData> buildVariables;
   private Set<EnvVariableData> envVariables;
   private Set<CustomToolData> customPostBuildTools;
   /**
    * This is a per-name cache for getProperty only. Raw properties are never stored here.
    */
   private Map<String,String> properties = new HashMap<String,String>();
   
   // this class resolve macros for the various file data properties
   private class FileDataReference extends FileData
   {
      /**
       * Only location, target directory, target name, compiler options and SysConfig options are
       * macro-resolved. The action, flags, bundle root and configurations are passed through
       * unresolved.
       */
      public FileDataReference(FileData fd, ProjectAttributes context)
      {
         super(context.resolveMacros(fd.location),
               context.resolveMacros(fd.targetDirectory),
               context.resolveMacros(fd.targetName),
               fd.action,
               fd.excludeFromBuild,
               fd.openOnCreation,
               fd.bundleRoot,
               fd.applicableConfigurations);

         // share this one
         this.createVirtualFolders = fd.createVirtualFolders;

         // share this one
         this.overwriteExisting = fd.overwriteExisting;

         // share this one
         this.preserveExisting = fd.preserveExisting;
         
         // we can resolve build options here
         this.compilerBuildOptions = context.resolveMacros(fd.compilerBuildOptions);
         this.sysConfigBuildOptions = context.resolveMacros(fd.sysConfigBuildOptions);
         
         // copy the file's own template properties
         this.setProperties(fd.properties);
      }
   }
   
   // this class resolve marcos for path variable data properties
   private class PathVariableReference extends PathVariableData
   {
      /**
       * Name and value are resolved; the project-scope flag is kept as declared.
       */
      public PathVariableReference(PathVariableData bvd, ProjectAttributes context)
      {
         super(context.resolveMacros(bvd.name), 
               context.resolveMacros(bvd.value), 
               bvd.isProjectScope);
      }
   }
   
   // this class resolves macros for build variable data properties
   private class BuildVariableReference extends BuildVariableData
   {
      public BuildVariableReference(BuildVariableData bvd, ProjectAttributes context)
      {
         // Only name and value are resolved. The last constructor argument is always null here
         // rather than taken from bvd.
         super(context.resolveMacros(bvd.name), 
               context.resolveMacros(bvd.value), 
               bvd.type, 
               bvd.contextType, 
               bvd.applicableConfigurations, 
               null);
      }
   }
   
   // this class resolves macros for the various env variable data properties
   private class EnvVariableReference extends EnvVariableData
   {
      /**
       * Name and value are resolved; the scope is kept as declared.
       */
      public EnvVariableReference(EnvVariableData evd, ProjectAttributes context)
      {
         super(context.resolveMacros(evd.name),
               context.resolveMacros(evd.value),
               evd.scope);
      }
   }
   
   // this class resolves macros of custom tool data properties
   private class CustomToolReference extends CustomToolData
   {
      public CustomToolReference(CustomToolData ctd, ProjectAttributes context)
      {
         // Name, command and flags are resolved. Input and output files are passed through
         // unchanged.
         super(context.resolveMacros(ctd.name),
               context.resolveMacros(ctd.command),
               context.resolveMacros(ctd.flags),
               ctd.inputFiles,
               ctd.outputFiles,
               ctd.applicableConfigurations);
      }
   }
   
   /**
    * Constructs a new project template reference.
    * 
    * @param template - the original template
    * @param context - type-specifc project attributes context used to resolve type-specific template information
    */
   public ProjectTemplateReference(ProjectTemplate template, ProjectAttributes context)
   {
      // A direct reference resolves and caches values itself, against the context given here.
      this.reference = template;
      this.delegate = null;
      this.context = context;
   }
   
   /**
    * Constructs a new project template reference that delegates to another reference.
    * @param template - the reference to delegate to
    */
   protected ProjectTemplateReference(ProjectTemplateReference template)
   {
      // A delegating reference takes the delegate's template and context, so getId and the
      // pass-through getters match the delegate. Every resolving getter forwards to the delegate,
      // so this instance's own caches stay empty.
      this.reference = template.getReference();
      this.delegate = template;
      this.context = template.context;
   }
   
   /**
    * Use this method to retrieve a reference to the actual
    * project template used to construct this template info.
    *  
    * @return the reference project template
    */
   public ProjectTemplate getReference()
   {
      return this.reference;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getId()
    */
   public String getId()
   {
      // The id is never macro-resolved. ProjectTemplateCollection keys its index, aliases and
      // ordering on this raw value.
      return reference.getId();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getName()
    */
   public String getName()
   {
      if(delegate != null)
      {
         // Forwarding means the delegate's context and caches decide the result, not this
         // instance's fields.
         return delegate.getName();
      }
      
      if(name == null)
      {
         // The name is resolved once against the construction-time context and reused for the life
         // of this object.
         name = context.resolveMacros(reference.getName());
      }
      
      return name;
   }
   
   /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return reference.toString();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getDescription()
    */
   public String getDescription()
   {
      if(delegate != null)
      {
         return delegate.getDescription();
      }
      
      if(description == null)
      {
         description = context.resolveMacros(reference.getDescription());
      }
      
      return description;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getContributingBundle()
    */
   public Bundle getContributingBundle()
   {
      // The bundle, fragment flag and output type come from the raw template, so delegation never
      // changes them.
      return reference.getContributingBundle();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#isFragment()
    */
   public boolean isFragment()
   {
      return reference.isFragment();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getOutputType()
    */
   public OutputType getOutputType()
   {
      return reference.getOutputType();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getConfigurationNames()
    */
   public Set<String> getConfigurationNames()
   {
      // TODO - consider a delegate?
      return reference.getConfigurationNames();
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getConfigurations()
    */
   public Set<ConfigurationData> getConfigurations()
   {
      // TODO - consider a delegate?
      return reference.getConfigurations();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getRequiredVariables()
    */
   public Set<String> getRequiredVariables()
   {
      return reference.getRequiredVariables();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getProducts()
    */
   public Set<ProductReference> getProducts()
   {
      return reference.getProducts();
   }

   /**
    * Returns a FileData of linker command file, if any,
    * contributed by the template.
    * 
    * @return linker command file information
    */
   public FileData getLinkerCommandFile()
   {
      // When the template declares no linker command file, this stays null and the template is
      // checked again on each call.
      if(delegate != null)
      {
         return delegate.getLinkerCommandFile();
      }
      else
      if((linkerCommandFile == null) && (reference.getLinkerCommandFile() != null))
      {
         linkerCommandFile = new FileDataReference(reference.getLinkerCommandFile(), context);
      }
      
      return linkerCommandFile;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getRuntimeSupportLibrary()
    */
   public FileData getRuntimeSupportLibrary()
   {
      if(delegate != null)
      {
         return delegate.getRuntimeSupportLibrary();
      }
      else
      if((runtimeSupportLibrary == null) && (reference.getRuntimeSupportLibrary() != null))
      {
         runtimeSupportLibrary = new FileDataReference(reference.getRuntimeSupportLibrary(), context);
      }
      
      return runtimeSupportLibrary;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getCompilerBuildOptions()
    */
   public String getCompilerBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getCompilerBuildOptions();
      }
      else
      if(compilerBuildOptions == null)
      {
         compilerBuildOptions = context.resolveMacros(reference.getCompilerBuildOptions());
      }
      
      return compilerBuildOptions;
   }
   
   @Override
   public String getCompilerBuildOptions_c() 
   {
      if(delegate != null)
      {
         return delegate.getCompilerBuildOptions_c();
      }
      else
      if(compilerBuildOptions_c == null)
      {
         compilerBuildOptions_c = context.resolveMacros(reference.getCompilerBuildOptions_c());
      }
      
      return compilerBuildOptions_c;
   }

   @Override
   public String getCompilerBuildOptions_cpp() 
   {
      if(delegate != null)
      {
         return delegate.getCompilerBuildOptions_cpp();
      }
      else
      if(compilerBuildOptions_cpp == null)
      {
         compilerBuildOptions_cpp = context.resolveMacros(reference.getCompilerBuildOptions_cpp());
      }
      
      return compilerBuildOptions_cpp;
   }

   @Override
   public String getCompilerBuildOptions_asm() 
   {
      if(delegate != null)
      {
         return delegate.getCompilerBuildOptions_asm();
      }
      else
      if(compilerBuildOptions_asm == null)
      {
         compilerBuildOptions_asm = context.resolveMacros(reference.getCompilerBuildOptions_asm());
      }
      
      return compilerBuildOptions_asm;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getLinkerBuildOptions()
    */
   public String getLinkerBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getLinkerBuildOptions();
      }
      else
      if(linkerBuildOptions == null)
      {
         linkerBuildOptions = context.resolveMacros(reference.getLinkerBuildOptions());
      }
      
      return linkerBuildOptions;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getArchiverBuildOptions()
    */
   public String getArchiverBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getArchiverBuildOptions();
      }
      else
      if(archiverBuildOptions == null)
      {
         archiverBuildOptions = context.resolveMacros(reference.getArchiverBuildOptions());
      }
      
      return archiverBuildOptions;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getSysConfigBuildOptions()
    */
   public String getSysConfigBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getSysConfigBuildOptions();
      }
      else
      if(sysConfigBuildOptions == null)
      {
         sysConfigBuildOptions = context.resolveMacros(reference.getSysConfigBuildOptions());
      }

      return sysConfigBuildOptions;
   }
   
   /**
    * Returns the sysconfig multi-script mode
    * 
    * @return the multi-script mode of the referenced template
    */
   public String getSysConfigMultiScriptMode()
   {
      // The mode is passed through without macro resolution, unlike the build options.
      return reference.getSysConfigMultiScriptMode();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getOptiShareBuildOptions()
    */
   public String getOptiShareBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getOptiShareBuildOptions();
      }
      else
      if(optiShareBuildOptions == null)
      {
         optiShareBuildOptions = context.resolveMacros(reference.getOptiShareBuildOptions());
      }

      return optiShareBuildOptions;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getOptiShareLinkerBuildOptions()
    */
   public String getOptiShareLinkerBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getOptiShareLinkerBuildOptions();
      }
      else
      if(optiShareLinkerBuildOptions == null)
      {
         optiShareLinkerBuildOptions = context.resolveMacros(reference.getOptiShareLinkerBuildOptions());
      }

      return optiShareLinkerBuildOptions;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getOptiShareOptimizedOutputPattern()
    */
   public String getOptiShareOptimizedOutputPattern()
   {
      if(delegate != null)
      {
         return delegate.getOptiShareOptimizedOutputPattern();
      }
      else
      if(optiShareOptimizedOutputPattern == null)
      {
         optiShareOptimizedOutputPattern = context.resolveMacros(reference.getOptiShareOptimizedOutputPattern());
      }
      
      return optiShareOptimizedOutputPattern;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getOptiShareOptimizedLinkInfoPattern()
    */
   public String getOptiShareOptimizedLinkInfoPattern()
   {
      if(delegate != null)
      {
         return delegate.getOptiShareOptimizedLinkInfoPattern();
      }
      else
      if(optiShareOptimizedLinkInfoPattern == null)
      {
         optiShareOptimizedLinkInfoPattern = context.resolveMacros(reference.getOptiShareOptimizedLinkInfoPattern());
      }
      
      return optiShareOptimizedLinkInfoPattern;
   }
   
   /**
    * Returns the content of the project template's hex build options. 
    * 
    * @return the hex build options
    */
   @Override
   public String getHexBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getHexBuildOptions();
      }
      else
      if(hexBuildOptions == null)
      {
         hexBuildOptions = context.resolveMacros(reference.getHexBuildOptions());
      }
      return hexBuildOptions;
   }

   /**
    * Returns the content of the project template's objcopy build options. 
    * 
    * @return the objcopy build options
    */
   @Override
   public String getObjcopyBuildOptions()
   {
      if(delegate != null)
      {
         return delegate.getObjcopyBuildOptions();
      }
      else 
      if(objcopyBuildOptions == null)
      {
         objcopyBuildOptions = context.resolveMacros(reference.getObjcopyBuildOptions());
      }
      
      return objcopyBuildOptions;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getEnableSysConfigTool()
    */
   @Override
   public Boolean getEnableSysConfigTool()
   {
      // Tool enable flags come straight from the template. A null Boolean is returned as it is.
      return reference.getEnableSysConfigTool();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getEnableOptiShareTool()
    */
   @Override
   public Boolean getEnableOptiShareTool()
   {
      return reference.getEnableOptiShareTool();
   }

   /**
    * Returns whether the hex build tool will be enabled by default or not.
    * 
    * @return True or false to enable
    */
   @Override
   public Boolean getEnableHexTool()
   {
      return reference.getEnableHexTool();
   }

   /**
    * Returns whether the objcopy build tool will be enabled by default or not.
    * 
    * @return True or false to enable
    */
   @Override
   public Boolean getEnableObjcopyTool()
   {
      return reference.getEnableObjcopyTool();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getPreBuildStep()
    */
   public String getPreBuildStep()
   {
      if(delegate != null)
      {
         return delegate.getPreBuildStep();
      }
      else 
      if(preBuildStep == null)
      {
         preBuildStep = context.resolveMacros(reference.getPreBuildStep());
      }

      return preBuildStep;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getPostBuildStep()
    */
   public String getPostBuildStep()
   {
      if(delegate != null)
      {
         return delegate.getPostBuildStep();
      }
      else
      if(postBuildStep == null)
      {
         postBuildStep = context.resolveMacros(reference.getPostBuildStep());
      }
      
      return postBuildStep;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getDeclaredImports()
    */
   public Set<String> getDeclaredImports()
   {
      // TODO - consider a delegate?
      return reference.getDeclaredImports();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getDefinedExports()
    */
   public Map<String, String> getDefinedExports()
   {
      // TODO - consider a delegate?
      return reference.getDefinedExports();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getFiles()
    */
   public Set<FileData> getFiles()
   {
      if(delegate != null)
      {
         return delegate.getFiles();
      }
      else
      if(files == null)
      {
         // The LinkedHashSet keeps the template's file order. The cached set itself is returned,
         // so changes a caller makes to it persist in later calls.
         files = new LinkedHashSet<FileData>();
         for(FileData fd : reference.getFiles())
         {
            // Each file is wrapped so its paths and build options are resolved against this
            // reference's context.
            this.files.add(new FileDataReference(fd, context));
         }
      }
      
      return files;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getPathVariables()
    */
   public Set<PathVariableData> getPathVariables()
   {
      if(delegate != null)
      {
         return delegate.getPathVariables();
      }
      else
      if(pathVariables == null)
      {
         // A HashSet does not keep the template's declaration order, unlike files and custom
         // tools.
         pathVariables = new HashSet<PathVariableData>();
         for(PathVariableData pvd : reference.getPathVariables())
         {
            pathVariables.add(new PathVariableReference(pvd, context));
         }
      }
      
      return pathVariables;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getBuildVariables()
    */
   public Set<BuildVariableData> getBuildVariables()
   {
      if(delegate != null)
      {
         return delegate.getBuildVariables();
      }
      else
      if(buildVariables == null)
      {
         // These are built once, like path variables. Later callers receive the same set,
         // including any changes made to it.
         buildVariables = new HashSet<BuildVariableData>();
         for(BuildVariableData bvd : reference.getBuildVariables())
         {
            buildVariables.add(new BuildVariableReference(bvd, context));
         }
      }
      
      return buildVariables;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getEnvVariables()
    */
   public Set<EnvVariableData> getEnvVariables()
   {
      if(delegate != null)
      {
         return delegate.getEnvVariables();
      }
      else
      if(envVariables == null)
      {
         envVariables = new HashSet<EnvVariableData>();
         for(EnvVariableData evd : reference.getEnvVariables())
         {
            envVariables.add(new EnvVariableReference(evd, context));
         }
      }

      return envVariables;
   }

   /**
    * Returns the set of custom post build tools registered with the project template.
    * 
    * @return The set of custom tools.
    */
   @Override
   public Set<CustomToolData> getCustomPostBuildTools()
   {
      if(delegate != null)
      {
         return delegate.getCustomPostBuildTools();
      }
      else 
      if(customPostBuildTools == null)
      {
         // An ordered set keeps post-build tools in the template's order.
         customPostBuildTools = new LinkedHashSet<CustomToolData>();
         for(CustomToolData ctd : reference.getCustomPostBuildTools())
         {
            customPostBuildTools.add(new CustomToolReference(ctd, context));
         }
      }
      return customPostBuildTools;
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getProperty(java.lang.String)
    */
   public String getProperty(String name)
   {
      // Only resolved properties are delegated. getRawProperty always reads the template directly.
      if(delegate != null)
      {
         return delegate.getProperty(name);
      }
      else
      {
         // need to resolve properties - we may have a cached value already
         String value = properties.get(name);
         // A null resolution is stored, but it reads back as a miss, so it is resolved again next
         // time.
         if(value == null)
         {
            // we didn't - add a new value
            properties.put(name, value = context.resolveMacros(getRawProperty(name)));
         }
         
         // return value
         return value;
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getRawProperty(java.lang.String)
    */
   public String getRawProperty(String name)
   {
      // The property is returned raw, without macro resolution or caching.
      return reference.getProperty(name);
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getRawProperties()
    */
   public Map<String, String> getRawProperties()
   {
      return reference.getRawProperties();
   }

   /*
    * (non-Javadoc)
    * @see com.ti.ccs.project.templates.IProjectTemplate#getParentGroups()
    */
   public Set<String> getParentGroups()
   {
      return reference.getParentGroups();
   }
}
