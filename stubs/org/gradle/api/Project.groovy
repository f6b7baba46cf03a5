/*
 * Stand-in for Gradle's Project: the delegate of a build.gradle, holding its tasks, ext properties,
 * native model (platforms, buildTypes, flavors, sources), file operations and plugin loading.
 */
package org.gradle.api

import java.nio.file.Files
import java.nio.file.StandardCopyOption

class Project {
  String name
  String path
  File projectDir
  Project rootProject
  /* In the root project: every project of the build by path */
  def projects = [:]
  def ext = [:]
  def tasks = new TaskContainer()
  def platforms = []
  def buildTypes = []
  def flavors = []
  def sources = []

  Project getProject() { this }

  Project project(String path) { rootProject.projects[path] }

  File getBuildDir() { file('build') }

  File file(path) { projectDir.toPath().resolve(path.toString()).toFile() }

  Task task(String name, Closure configure = null) { task([:], name, configure) }

  Task task(Map args, String name, Closure configure = null) {
    def task = new Task(name: name, project: this)
    if (args.dependsOn) {
      task.dependsOn(args.dependsOn)
    }
    tasks.add(task)
    if (configure) {
      task.with(configure)
    }
    task
  }

  /* A task by name in this project, or by path (':lib:x') from the root project */
  Task findTask(String path) {
    int separator = path.lastIndexOf(':')
    def owner = (separator < 0) ? this : project(path.substring(0, separator) ?: ':')
    def task = owner?.tasks[path.substring(separator + 1)]
    if (!task) {
      throw new IllegalArgumentException("Task with path '$path' not found in project '$this.path'.")
    }
    task
  }

  void copy(Closure configure) {
    def spec = new CopySpec()
    spec.with(configure)
    def into = file(spec.into).toPath()
    Files.createDirectories(into)
    for (from in spec.from) {
      def source = file(from).toPath()
      Files.copy(source, into.resolve(source.fileName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
    }
  }

  void apply(Map args) {
    def descriptor = new Properties()
    getClass().classLoader.getResourceAsStream("META-INF/gradle-plugins/${args.plugin}.properties").withStream { descriptor.load(it) }
    getClass().classLoader.loadClass(descriptor.'implementation-class').newInstance().apply(this)
  }
}

/* Stand-in for Gradle's task container: a project's tasks by name, telling each listener of every task added after it registers */
class TaskContainer extends LinkedHashMap<String, Task> {
  private def listeners = []

  void whenTaskAdded(Closure listener) { listeners << listener }

  void add(Task task) {
    put(task.name, task)
    for (listener in listeners) {
      listener(task)
    }
  }
}

/* Stand-in for Gradle's copy spec: the files to copy and the directory they are copied into */
class CopySpec {
  def from = []
  def into

  void from(Object... paths) { from.addAll(paths) }

  void into(path) { into = path }
}
