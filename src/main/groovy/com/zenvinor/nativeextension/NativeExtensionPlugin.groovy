/*
 * Hooks a Gradle project's native compile, link and install tasks and records where each relevant
 * task's binary ends up. Applying the plugin creates six action-less hook tasks chained compile →
 * link → install, stores a shared ProjectProperties in project.ext and registers onTaskAdded for
 * every task added later. Tasks whose names match the native patterns are placed between their pre
 * and post hooks. Shared-library and executable-install tasks get a TaskProperties in task.ext,
 * parsed from the task name, holding component, type, variant and output paths. Executable
 * installs also get one copy task per 'api' library dependency; variants and dependencies are
 * computed once per project and cached.
 */
package com.zenvinor.nativeextension

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class NativeExtensionPlugin implements Plugin<Project> {
  
  /* Define Tasks Names */
  private static final def PRE_COMPILE_TASK_NAME  = 'preCompile'
  /**
   * Task names are used both when apply creates the hook tasks and when onTaskAdded wires
   * dependsOn and finalizedBy by name, so both sides must stay in step.
   */
  private static final def POST_COMPILE_TASK_NAME = 'postCompile'
  private static final def PRE_LINK_TASK_NAME     = 'preLink'
  private static final def POST_LINK_TASK_NAME    = 'postLink'
  private static final def PRE_INSTALL_TASK_NAME  = 'preInstall'
  private static final def POST_INSTALL_TASK_NAME = 'postInstall'
  
  /* Define Project constants */
  private static final def NO_VARIANTS = ''
  /**
   * Marks a library dependency declared without a project; getLibraryDependencyOutputDir compares
   * against it to choose the current project's build directory.
   */
  private static final def LOCAL_PROJECT = ''
  /**
   * Marks the component of a task that matches no source set, and the library dependencies entry of
   * a project without source sets.
   */
  private static final def NULL_COMPONENT = ''
  
  /* Components (source set parentNames) of the project, filled by setProjectComponents */
  private def mComponents = [] as Set
  
  /* Inner class that defines library dependencies properties */
  class LibraryDependency {
    /**
     * Holds the dependency's project path with a trailing ':' appended, so it can be prefixed
     * directly to a task name to address that project's task.
     */
    String project
    String library
    /**
     * Only the value 'api' leads to a copy task in addLibraryDependenciesTasks; other linkages are
     * skipped.
     */
    String linkage
  }
  
  /* Inner class that defines Project properties */
  class ProjectProperties {
    /**
     * Filled once by setProjectVariants; holds only NO_VARIANTS when the project defines no
     * platform/build type/flavor combination.
     */
    public def variants = [] as Set
    /**
     * Maps a component name (a source set's parentName) to the list of LibraryDependency built for
     * it.
     */
    public def libraryDependencies = [:]
  }

  /* Inner class that defines Task properties */
  class TaskProperties {
    public def enablePreCompile = false
    /**
     * component, type and variant are set by setTaskComponentTypeVariant with the first letter
     * lower-cased, e.g. 'tester', 'sharedLibrary', 'gccDebug'.
     */
    public def component
    public def type
    public def variant = ''
    /**
     * output is outputDir + component + platform suffix; outputDir always ends with a file
     * separator.
     */
    public def output
    public def outputDir
  }
  
  /*
   * Closure executed when a task is added to the project
   */
  private def onTaskAdded = { task ->
    
    /* Make native compile, link and install tasks depend on their pre task and be finalized by their post task */
    if( isCompileTask(task) ) {
      // The hook tasks can be referenced by name here because apply creates them before
      // registering this closure.
      task.dependsOn( PRE_COMPILE_TASK_NAME )
      task.finalizedBy( POST_COMPILE_TASK_NAME )
    }
    else if( isLinkTask(task) ) {
      task.dependsOn( PRE_LINK_TASK_NAME )
      task.finalizedBy( POST_LINK_TASK_NAME )
    }
    else if( isInstallTask(task) ) {
      task.dependsOn( PRE_INSTALL_TASK_NAME )
      task.finalizedBy( POST_INSTALL_TASK_NAME )
    }
    
    if( isSharedLibraryTask(task) ) {
      
      // Shared-library tasks only get metadata; dependency copying is done just for executable
      // install tasks below.
      return setTaskExtData(task)
    }
    if( isInstallExecutableTask(task) ) {

      // Must run before addLibraryDependenciesTasks, which reads component, type, variant and
      // outputDir from this task's ext data.
      setTaskExtData(task)
      addLibraryDependenciesTasks(task)
    }
    
    return null
  }

  /*
   * Apply the plugin
   */
  void apply( Project project ) {
    /* Add native compilation pre and post tasks that shall be added for every project that applies this plugin */
    addPrePostCompileTasks(project)
    // preLink depends on postCompile and preInstall on postLink, so the hooks run in the order
    // preCompile, postCompile, preLink, postLink, preInstall, postInstall.
    addPrePostLinkTasks(project)
    addPrePostInstallTasks(project)
    
    /* Add native extension plugin properties/data */
    project.ext['nativeExtensionPlugin'] = new ProjectProperties()
    
    /* Register closures */
    project.tasks.whenTaskAdded(onTaskAdded)
  }
  
  /*
   * Add native compilation tasks
   */
  private void addPrePostCompileTasks(Project project) {
    
    // The left-shift adds an empty action; these tasks exist only as ordering points other tasks
    // and build scripts can attach to.
    project.task(PRE_COMPILE_TASK_NAME)   << { }
    project.task(POST_COMPILE_TASK_NAME)  << { }
  }
  
  /*
   * Add native link tasks
   */
  private void addPrePostLinkTasks(Project project) {
    
    // Ties the link stage after the compile stage's post hook.
    project.task(PRE_LINK_TASK_NAME,  dependsOn: POST_COMPILE_TASK_NAME)  << { }
    project.task(POST_LINK_TASK_NAME)                                     << { }
  }
  
  /*
   * Add native install tasks
   */
  private void addPrePostInstallTasks(Project project) {
    
    // Ties the install stage after the link stage's post hook.
    project.task(PRE_INSTALL_TASK_NAME,  dependsOn: POST_LINK_TASK_NAME)  << { }
    project.task(POST_INSTALL_TASK_NAME)                                  << { }
  }
  
  /*
   * Check if this task is a compilation task
   * Compilation Tasks names have the component type embedded in their name.
   */
  private boolean isCompileTask(Task task) {
    
    // ==~ requires the whole name to match and a suffix must follow the type, e.g.
    // compileGccDebugTesterSharedLibraryTesterCpp matches.
    def compileTaskRegex = ~/compile\w+(?:Executable|SharedLibrary|StaticLibrary)\w+/
    
    return ( task.name ==~ compileTaskRegex ) ? true : false
  }

  /*
   * Check if this task is a link task
   * Link Tasks names end with the component type.
   */
  private boolean isLinkTask(Task task) {
    
    // The name must end exactly with the component type, e.g. linkGccDebugTesterSharedLibrary.
    def linkTaskRegex = ~/link\w+(?:Executable|SharedLibrary|StaticLibrary)/
    
    return ( task.name ==~ linkTaskRegex ) ? true : false
  }
  
  /*
   * Check if this task is a install task
   * Install Tasks names end with the component type.
   */
  private boolean isInstallTask(Task task) {
    
    // Unlike compile and link, install names may also end with GoogleTestExe; static library
    // installs match as well.
    def installTaskRegex = ~/install\w+(?:Executable|GoogleTestExe|SharedLibrary|StaticLibrary)/
    
    return ( task.name ==~ installTaskRegex ) ? true : false
  }
  
  /*
   * Check if this task is a shared library task
   * Shared Library Tasks names end with SharedLibrary.
   * E.g:
   * gccDebugTesterSharedLibrary
   */
  private boolean isSharedLibraryTask(Task task) {
    
    def sharedLibraryRegex = ~/^(?!compile|create|link)\w+SharedLibrary$/
    
    return ( task.name ==~ sharedLibraryRegex ) ? true : false
  }
  
  /*
   * Check if this task is an install executable task
   * Install Task names start with install and end with the executable type.
   */
  private boolean isInstallExecutableTask(Task task) {
    
    // Matches installGccDebugTesterExecutable but not installTesterSharedLibrary, so only
    // executable and test installs get dependency copy tasks.
    def executableInstallTaskRegex = ~/^install\w+(Executable|GoogleTestExe)$/

    return ( task.name ==~ executableInstallTaskRegex ) ? true : false
  }
  
  /*
   * Set extended property for this task
   */
  private void setTaskExtData(Task task) {
    
    // A fresh object per task; it must exist before the two calls below because both write into
    // it.
    task.ext['nativeExtensionPlugin'] = new TaskProperties()
    
    /* Set Task component, type and variant */
    setTaskComponentTypeVariant(task)
    
    /* Set Task output */
    setTaskOutput(task)
  }
  
  /*
   * Set Task component, type and variant
   *
   * Task names have the following pattern:
   * <variant><component><Type>
   */
  private void setTaskComponentTypeVariant(Task task) {
    
    /* Check if this is a variant build */
    if( hasVariants(task.project) ) {
      /* Native Task has the following pattern:
       * <[install]><variant><component><Type>>
       * [install] prefix if the Task is an install task and not a link or compile task
       **/
      def taskVariantComponentTypeRegEx = ~/(?:install)?((?i:${task.project.ext.nativeExtensionPlugin.variants.join('|')}))([A-Z]\w+)(Executable|GoogleTestExe|SharedLibrary|StaticLibrary)/
      // Group 1 is one of the project's variants, matched without regard to case since install
      // tasks capitalize it, so a camel-case component stays whole: gccDebugMyTesterSharedLibrary
      // gives variant gccDebug, component MyTester, type SharedLibrary, stored as gccDebug,
      // myTester, sharedLibrary. The optional install prefix is dropped, so
      // installGccDebugTesterExecutable gives variant gccDebug too.
      def matcher = ( task.name =~ taskVariantComponentTypeRegEx )
      
      if( matcher.matches() ) {
        task.ext.nativeExtensionPlugin.component  = uncapitalize(matcher[0][2])
        task.ext.nativeExtensionPlugin.type       = uncapitalize(matcher[0][3])
        task.ext.nativeExtensionPlugin.variant    = uncapitalize(matcher[0][1])
      }
      else {
        // Groovy asserts are always enabled, so a name that fits neither pattern fails the build
        // here.
        assert(false)
      }
    }
    /* Non-variants */
    else {
      /* Native Task has the following pattern:
       * <[install]><component><Type>>
       * [install] prefix if the Task is an install task and not a link or compile task
       **/
      def taskComponentTypeRegEx = ~/(?:install)?([A-Za-z]\w+)(Executable|GoogleTestExe|SharedLibrary|StaticLibrary)/
      // Without variants the component follows any install prefix directly:
      // installTesterExecutable gives component tester, type executable, variant NO_VARIANTS.
      def matcher = (  task.name =~ taskComponentTypeRegEx )
      
      if( matcher.matches() ) {
        task.ext.nativeExtensionPlugin.component  = uncapitalize(matcher[0][1])
        task.ext.nativeExtensionPlugin.type       = uncapitalize(matcher[0][2])
        task.ext.nativeExtensionPlugin.variant    = NO_VARIANTS
      }
      else {
        assert(false)
      }
    }
  }

  /*
   * Set Task output
   */
  private void setTaskOutput (Task task) {
    
    /* Install tasks have different output directory structure */
    if( isInstallTask(task) ) {
      // Install tasks place binaries under build/install/.../lib/, all other tasks under
      // build/binaries/.
      task.ext.nativeExtensionPlugin.outputDir =  getInstallOutputDir( task.project.buildDir.toString(),
                                                                       task.ext.nativeExtensionPlugin.component,
                                                                       task.ext.nativeExtensionPlugin.type,
                                                                       task.ext.nativeExtensionPlugin.variant )
    }
    else {
      task.ext.nativeExtensionPlugin.outputDir =  getOutputDir(task.project.buildDir.toString(),
                                                               task.ext.nativeExtensionPlugin.component,
                                                               task.ext.nativeExtensionPlugin.type,
                                                               task.ext.nativeExtensionPlugin.variant)
    }
    
    // Relies on outputDir having been set just above.
    task.ext.nativeExtensionPlugin.output    =  getOutput(task.ext.nativeExtensionPlugin.outputDir,
                                                          task.ext.nativeExtensionPlugin.component,
                                                          task.ext.nativeExtensionPlugin.type)
  }
  
  /*
   * Check if this project has variants
   */
  private boolean hasVariants(Project project) {
    
    /* Set Project variants */
    setProjectVariants(project)
    // A single variant counts as a non-variant build: one platform, build type and flavor give a
    // set of size 1, so task names are parsed without a variant prefix.
    return ( 1 != project.ext.nativeExtensionPlugin.variants.size() ) &&
           !project.ext.nativeExtensionPlugin.variants.contains(NO_VARIANTS)
  }
  
  /*
   * Set Project variants
   */
  private void setProjectVariants(Project project) {
      // The emptiness guard makes the triple loop run only on the first call for a project; later
      // calls reuse the cached set.
      if( 0 == project.ext.nativeExtensionPlugin.variants.size() ) {
      
      for ( platform in project.platforms ) {
        for ( buildType in project.buildTypes ) {
          for( flavor in project.flavors ) {
            // Example: platform gcc, build type debug, flavor default give GccDebugDefault, stored
            // as gccDebugDefault.
            def variant = platform.name.capitalize() + buildType.name.capitalize() + flavor.name.capitalize()
            project.ext.nativeExtensionPlugin.variants.add(uncapitalize(variant))
          }
        }
      }
      
      // Handle the case of No Variants
      if( 0 == project.ext.nativeExtensionPlugin.variants.size() ) {
        // Keeps the set non-empty so the guard above skips recomputation on later calls.
        project.ext.nativeExtensionPlugin.variants.add(NO_VARIANTS)
      }
    }
  }
  
  /*
   * Get task output
   */
  private String getOutput(String outputDir, String component, String type) {
    
    StringBuilder outputBuilder = new StringBuilder()
    
    // No separator is added between directory and file name because outputDir already ends with
    // one.
    outputBuilder.append( outputDir )
    outputBuilder.append( component )
    // Linux example: .../binaries/testerSharedLibrary/gccDebug/ + tester + .so.
    outputBuilder.append( getOutputSuffix(type) )
    
    return outputBuilder.toString()
  }
  
  /*
   * Get task output directory
   */
  private String getOutputDir(String buildDir, String component, String type, String variant) {
    
    StringBuilder outputDirBuilder = new StringBuilder()
    
    // Example: buildDir /p/build, component tester, type sharedLibrary, variant gccDebug give
    // /p/build/binaries/testerSharedLibrary/gccDebug/; the variant segment is left out for
    // NO_VARIANTS.
    outputDirBuilder.append( buildDir )
    outputDirBuilder.append( File.separator )
    outputDirBuilder.append( 'binaries' )
    outputDirBuilder.append( File.separator )
    outputDirBuilder.append( component )
    outputDirBuilder.append( type.capitalize() )
    outputDirBuilder.append( File.separator )
    if( NO_VARIANTS != variant ) {
      outputDirBuilder.append( variant )
      outputDirBuilder.append( File.separator )
    }
    
    return outputDirBuilder.toString()
  }

  /*
   * Get install directory
   */
  private String getInstallOutputDir(String buildDir, String component, String type, String variant) {
    
    StringBuilder outputDirBuilder = new StringBuilder()
    
    // Same layout as getOutputDir but under install and ending in lib/, e.g.
    // /p/build/install/testerExecutable/gccDebug/lib/.
    outputDirBuilder.append( buildDir )
    outputDirBuilder.append( File.separator )
    outputDirBuilder.append( 'install' )
    outputDirBuilder.append( File.separator )
    outputDirBuilder.append( component )
    outputDirBuilder.append( type.capitalize() )
    outputDirBuilder.append( File.separator )
    if( NO_VARIANTS != variant ) {
      outputDirBuilder.append( variant )
      outputDirBuilder.append( File.separator )
    }
    outputDirBuilder.append( 'lib' )
    outputDirBuilder.append( File.separator )
    
    return outputDirBuilder.toString()
  }
  /*
   * Get file output suffix
   */
  private String getOutputSuffix(String type) {
    
    // The suffix follows the host OS running Gradle, not the target platform; type must be one of
    // the uncapitalized names set by setTaskComponentTypeVariant.
    def osName = System.getProperty('os.name')
    println( 'DBG ' + type)
    
    if( osName.contains('Windows') ) {
      if( (type == 'executable') || (type == 'googleTestExe') ) {
        return '.exe'
      }
      else if( type == 'sharedLibrary' ) {
        return '.dll'
      }
      else if( type == 'staticLibrary' ) {
        return '.lib'
      }
      else {
        assert false
      }
    }
    else {
      if( (type == 'executable') || (type == 'googleTestExe') ) {
        // Executables carry no suffix outside Windows.
        return ''
      }
      else if( type == 'sharedLibrary' ) {
        return '.so'
      }
      else if( type == 'staticLibrary' ) {
        return '.a'
      }
      else {
        assert false
      }
    }
    
    return ''
  }
  
  /*
   * Add library dependencies' copy tasks
   */
  private void addLibraryDependenciesTasks(Task installTask) {
    
    /* Set project library dependencies */
    setProjectLibraryDependencies(installTask.project)
    
    /* Get task library dependencies */
    def projectLibraryDependencies = installTask.project.ext.nativeExtensionPlugin.libraryDependencies
    // Keyed by component name, matching the parentName keys written by
    // setProjectLibraryDependencies; null when the component has no entry.
    def taskLibraryDependencies = projectLibraryDependencies[installTask.ext.nativeExtensionPlugin.component]
    
    /* Parse all library dependencies */
    if( null != taskLibraryDependencies ) {
      for( libraryDependency in taskLibraryDependencies ) {
        
        /* Check if library dependency is API library */
        if( 'api' == libraryDependency.linkage ) {
          
          // Example: variant gccDebug, library util, component app, type executable give
          // copyGccDebugUtilSharedLibraryToAppExecutableInstallDir.
          def copyLibraryTaskName = 'copy' + installTask.ext.nativeExtensionPlugin.variant.capitalize() +
                                           libraryDependency.library.capitalize() + 'SharedLibraryTo' +
                                           installTask.ext.nativeExtensionPlugin.component.capitalize() +
                                           installTask.ext.nativeExtensionPlugin.type.capitalize() + 'InstallDir'
          // With project ':lib:' this yields ':lib:gccDebugUtilSharedLibrary', addressing the
          // library's link task in the dependency's project; for a local dependency the prefix is
          // the LOCAL_PROJECT value.
          def libraryTaskName = libraryDependency.project + uncapitalize(installTask.ext.nativeExtensionPlugin.variant + libraryDependency.library.capitalize() + 'SharedLibrary')
          // The library's binaries directory is built from the dependency project's build
          // directory, not this project's.
          def libraryOutputDir = getOutputDir(  getLibraryDependencyOutputDir( libraryDependency, installTask.project ),
                                                libraryDependency.library,
                                                'sharedLibrary',
                                                installTask.ext.nativeExtensionPlugin.variant )
          def libraryOutput  = getOutput( libraryOutputDir, 
                                          libraryDependency.library, 
                                          'sharedLibrary' )
          // The copied library's path: the install task's lib directory plus the library file name.
          def copyLibraryOutput = getOutput(  installTask.ext.nativeExtensionPlugin.outputDir, 
                                              libraryDependency.library, 
                                              'sharedLibrary' )

          // Declaring inputs and outputs lets Gradle skip the copy when the library file is
          // unchanged.
          installTask.project.task(  dependsOn: libraryTaskName,
                                     copyLibraryTaskName ) {
            inputs.file  libraryOutput
            outputs.file copyLibraryOutput
            doLast {
              /* Copy Shared Libraries to Install directory */
              project.copy {
                from libraryOutput
                into installTask.ext.nativeExtensionPlugin.outputDir
              }
            }
          }
          // The install task waits for the library to be built, then the copy runs after it.
          installTask.dependsOn                                 libraryTaskName
          installTask.finalizedBy                               copyLibraryTaskName
          // The copy task is also placed between preInstall and postInstall so it falls inside the
          // install hook window.
          installTask.project.tasks[copyLibraryTaskName].dependsOn  PRE_INSTALL_TASK_NAME
          installTask.project.tasks[copyLibraryTaskName].finalizedBy  POST_INSTALL_TASK_NAME
        }
      }
    }
  }
  
  /*
   * Setup Project Library dependencies
   */
  private def setProjectLibraryDependencies (Project project) {
    
    // Built only on the first call for a project; later executable install tasks reuse the cached
    // map.
    if( project.ext.nativeExtensionPlugin.libraryDependencies.isEmpty() ) {
      
      /* Loop through all Project Source Sets (Libraries) */
      for( sourceSet in project.sources ) {    
        def libraryDependencies = []
        
        /* Loop through all Library dependencies and store the ones without a specific typeName */
        for( libDep in sourceSet.libs ) {
          /* Only consider libraries not dependent on specific typeName */
          if( null == libDep.typeName ) {
            libDep.properties.each{ println( '\t' + it )}
            
            def libraryDependency = new LibraryDependency()
            if( null != libDep.project ) {
              // The ':' suffix lets the value prefix a task name, e.g. ':lib:' +
              // 'gccDebugUtilSharedLibrary'.
              libraryDependency.project = libDep.project + ':'
            }
            else {
              libraryDependency.project = LOCAL_PROJECT
            }
            libraryDependency.library = libDep.library
            libraryDependency.linkage = libDep.linkage
            libraryDependencies.add(libraryDependency)
          }
        }
        
        // Every source set gets an entry, possibly an empty list, keyed by parentName so it lines
        // up with the component parsed from task names.
        project.ext.nativeExtensionPlugin.libraryDependencies[sourceSet.parentName] = libraryDependencies
      }

      if( project.ext.nativeExtensionPlugin.libraryDependencies.isEmpty() ) {
        project.ext.nativeExtensionPlugin.libraryDependencies[NULL_COMPONENT] = null
      }
    }
    
    return null
  }
  
  /*
   * Get component of this task if available
   */
  private String getTaskComponent(Task task) {
    
    setProjectComponents(task.project)
    
    for( component in mComponents ) {
      if( task.name.contains(component) || task.name.contains(component.capitalize()) ) {
        return component
      }
    }
    
    return NULL_COMPONENT
  }
  
  /*
   * Setup Project Models
   */
  private void setProjectComponents (Project project) {
    
    if( mComponents.isEmpty() ) {
      project.sources.each { sourceSet ->
        mComponents.add( sourceSet.parentName )
      }
    }
  }
  
  /*
   * Lower-case the first character of a string
   */
  private String uncapitalize(String string) {
    if( null == string ) {
      return null
    }
    
    // Expects a non-empty string, since index 0 is read directly; only the first character
    // changes, e.g. SharedLibrary becomes sharedLibrary.
    return string[0].toLowerCase() + string.substring(1, string.size())
  }
  
  /*
   * Get the build directory of the library dependency's project
   */
  private String getLibraryDependencyOutputDir(LibraryDependency libraryDependency, Project project) {
    if( LOCAL_PROJECT != libraryDependency.project ) {
      // Turns project paths into directory fragments by replacing ':' with the separator, assuming
      // each project's build directory sits at the location that mirrors its project path.
      def libDepOutputPath = (libraryDependency.project).replace( ':',  File.separator)
      def projectOutputPath = (project.path).replace( ':',  File.separator ) + ( (':' == project.path) ? '' : File.separator )
      def projectBuildDir = project.buildDir.toString()
      
      int pathReplaceIndex =  projectBuildDir.lastIndexOf(projectOutputPath)
      def outputPathBuilder = new StringBuilder( projectBuildDir )
      // Example: dependency ':lib:', project ':app', buildDir /root/app/build: '/app/' is found at
      // index 5 and replaced by '/lib/', giving /root/lib/build.
      return outputPathBuilder.replace( pathReplaceIndex, (pathReplaceIndex + projectOutputPath.size()), libDepOutputPath ).toString()
    }
    else {
      // A dependency without a project is built in the current project, so its build directory is
      // used unchanged.
      return project.buildDir.toString()
    }
  }
}
