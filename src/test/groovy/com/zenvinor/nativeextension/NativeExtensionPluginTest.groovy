/*
 * Tests the native-extension plugin by writing small single- or multi-project builds into a
 * temporary folder, evaluating them with GradleMain and inspecting the resulting tasks, their ext
 * properties and the order in which they run. Every test goes through build(), which applies the
 * plugin ahead of each script, so the plugin is in place before the script declares its tasks. The
 * assertions cover hook task ordering, properties derived from task names, and copy tasks that
 * gather api shared libraries into install directories.
 */
package com.zenvinor.nativeextension

import org.gradle.api.Project
import org.gradle.launcher.GradleMain
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class NativeExtensionPluginTest {

  // Prepended to scripts to give one platform, two build types and one flavor; variant task names
  // combine them, e.g. gcc, release and default give the prefix gccReleaseDefault.
  private static final def VARIANTS = "platforms = [[name: 'gcc']]; buildTypes = [[name: 'debug'], [name: 'release']]; flavors = [[name: 'default']]\n"

  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  /* Writes a build whose projects ('' for the root) apply the plugin before their script, and evaluates it */
  private Project build(Map<String, String> scripts) {
    // The root project is keyed by ''; removing it leaves the subproject names, and with only the
    // root, settings.gradle is written empty.
    def children = scripts.keySet() - ''
    // Example: keys '', 'lib' and 'app' produce "include 'lib', 'app'".
    new File(folder.root, 'settings.gradle').text = children ? 'include ' + children.collect { "'$it'" }.join(', ') : ''
    scripts.each { name, script ->
      def dir = new File(folder.root, name)
      dir.mkdirs()
      new File(dir, 'build.gradle').text = "apply plugin: 'com.zenvinor.nativeextension'\n" + script
    }
    // Settings run first to register the included projects, then each build.gradle runs, root
    // first, in include order.
    GradleMain.evaluate(folder.root)
  }

  @Test
  void applyingThePluginAddsChainedHookTasksAndProjectProperties() {
    def project = build('': '')

    // The task container keeps insertion order, so this checks both which hook tasks exist and the
    // order they were added.
    assertEquals(['preCompile', 'postCompile', 'preLink', 'postLink', 'preInstall', 'postInstall'], project.tasks.keySet() as List)
    assertTrue(project.ext.nativeExtensionPlugin instanceof NativeExtensionPlugin.ProjectProperties)
    // Requesting preLink and preInstall also runs postCompile and postLink ahead of them, but not
    // preCompile or postInstall; execute returns tasks in run order.
    assertEquals([':postCompile', ':preLink', ':postLink', ':preInstall'], GradleMain.execute(project, ['preLink', 'preInstall'])*.path)
  }

  @Test
  void nativeTasksRunBetweenTheirHooks() {
    // Task names are compile, link or install plus component and binary type; each is expected
    // between its own pre and post hook.
    def project = build('': "sources = [[parentName: 'tester', libs: []]]\n" +
                            "task('compileTesterExecutableTesterCpp'); task('linkTesterExecutable'); task('installTesterExecutable')")

    assertEquals([':preCompile', ':compileTesterExecutableTesterCpp', ':postCompile', ':preLink', ':linkTesterExecutable', ':postLink',
                  ':preInstall', ':installTesterExecutable', ':postInstall'],
                 GradleMain.execute(project, ['compileTesterExecutableTesterCpp', 'linkTesterExecutable', 'installTesterExecutable'])*.path)
  }

  @Test
  void sharedLibraryTaskCarriesTaskProperties() {
    def project = build('': "task('compileTesterSharedLibraryTesterCpp'); task('linkTesterSharedLibrary'); task('testerSharedLibrary')")
    def properties = project.tasks.testerSharedLibrary.ext.nativeExtensionPlugin
    def outputDir = project.buildDir.path + '/binaries/testerSharedLibrary/'

    // The variant is empty because the task name carries no platform, build type or flavor prefix,
    // and the output is outputDir plus the component name plus '.so'.
    assertEquals(['tester', 'sharedLibrary', '', outputDir, outputDir + 'tester.so'],
                 [properties.component, properties.type, properties.variant, properties.outputDir, properties.output])
    // Only the task named after the binary itself gets properties; its link and compile tasks get
    // none.
    assertNull(project.tasks.linkTesterSharedLibrary.ext.nativeExtensionPlugin)
    assertNull(project.tasks.compileTesterSharedLibraryTesterCpp.ext.nativeExtensionPlugin)
  }

  @Test
  void executableInstallCopiesApiLibrariesFromItsOwnAndAnotherProject() {
    def project = build('': "sources = [[parentName: 'root', libs: [[project: ':lib', library: 'util', linkage: 'api']]]]; task('installRootExecutable')",
                        lib: "task('utilSharedLibrary')",
                        app: "sources = [[parentName: 'app', libs: [[library: 'core', linkage: 'api'], [project: ':lib', library: 'util', linkage: 'api'],\n" +
                             "                                      [library: 'helper', linkage: 'static']]]]\n" +
                             "task('coreSharedLibrary'); task('installAppExecutable')")
    // Nothing compiles these libraries, so fake files are written where the copy tasks read them;
    // each holds its own relative path so a copied file shows where it came from.
    for (library in ['app/build/binaries/coreSharedLibrary/core.so', 'lib/build/binaries/utilSharedLibrary/util.so']) {
      def file = new File(folder.root, library)
      file.parentFile.mkdirs()
      file.text = library
    }

    GradleMain.execute(project, ['installAppExecutable'])

    def lib = new File(folder.root, 'app/build/install/appExecutable/lib')
    assertEquals(['core.so', 'util.so'], lib.listFiles().findAll { it.isFile() }*.name.sort())
    assertEquals('lib/build/binaries/utilSharedLibrary/util.so', new File(lib, 'util.so').text)
    // A library with static linkage gets no copy task.
    assertFalse(project.project(':app').tasks.keySet().any { it.contains('Helper') })
    assertEquals([folder.root.path + '/lib/build/binaries/utilSharedLibrary/util.so'], project.tasks.copyUtilSharedLibraryToRootExecutableInstallDir.inputs.files)
  }

  @Test
  void variantTaskNamesGiveVariantComponentAndTypeAcrossProjects() {
    // The second library shows a multi-word component: after the variant prefix is removed, MyUtil
    // becomes myUtil.
    def project = build(lib: VARIANTS + "task('gccDebugDefaultUtilSharedLibrary'); task('gccReleaseDefaultMyUtilSharedLibrary')",
                        app: VARIANTS + "sources = [[parentName: 'app', libs: [[project: ':lib', library: 'util', linkage: 'api']]]]\n" +
                                        "task('installGccReleaseDefaultAppExecutable')")
    def library = project.project(':lib').tasks.gccDebugDefaultUtilSharedLibrary.ext.nativeExtensionPlugin
    def app = project.project(':app')
    def install = app.tasks.installGccReleaseDefaultAppExecutable
    def copy = app.tasks.copyGccReleaseDefaultUtilSharedLibraryToAppExecutableInstallDir

    assertEquals(['util', 'sharedLibrary', 'gccDebugDefault', folder.root.path + '/lib/build/binaries/utilSharedLibrary/gccDebugDefault/'],
                 [library.component, library.type, library.variant, library.outputDir])
    assertEquals(['myUtil', 'gccReleaseDefault'], project.project(':lib').tasks.gccReleaseDefaultMyUtilSharedLibrary.ext.nativeExtensionPlugin.with { [component, variant] })
    assertEquals(['app', 'executable', 'gccReleaseDefault', app.buildDir.path + '/install/appExecutable/gccReleaseDefault/lib/'],
                 [install.ext.nativeExtensionPlugin.component, install.ext.nativeExtensionPlugin.type,
                  install.ext.nativeExtensionPlugin.variant, install.ext.nativeExtensionPlugin.outputDir])
    // The install task depends by path on the library of the same variant in the other project.
    assertTrue(install.dependencies.contains(':lib:gccReleaseDefaultUtilSharedLibrary'))
    // The copied library is read from its variant subdirectory in the other project's build
    // folder.
    assertEquals([folder.root.path + '/lib/build/binaries/utilSharedLibrary/gccReleaseDefault/util.so'], copy.inputs.files)
  }

  @Test
  void googleTestExeInstallGetsPropertiesAndCopyTasks() {
    def project = build('': "sources = [[parentName: 'tester', libs: [[library: 'util', linkage: 'api']]]]\n" +
                            "task('installTesterGoogleTestExe')")
    def properties = project.tasks.installTesterGoogleTestExe.ext.nativeExtensionPlugin

    // A googleTestExe output has no file extension and sits under the install lib directory.
    assertEquals(['tester', 'googleTestExe', project.buildDir.path + '/install/testerGoogleTestExe/lib/tester'],
                 [properties.component, properties.type, properties.output])
    assertTrue(project.tasks.containsKey('copyUtilSharedLibraryToTesterGoogleTestExeInstallDir'))
  }

  @Test
  void executableInstallInAProjectWithoutSourceSetsAddsNoCopyTask() {
    // With no sources declared, an install task still gets properties but no copy tasks.
    def project = build('': "task('installAppExecutable')")

    assertEquals('app', project.tasks.installAppExecutable.ext.nativeExtensionPlugin.component)
    assertFalse(project.tasks.keySet().any { it.startsWith('copy') })
  }
}
