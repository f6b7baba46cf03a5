/*
 * Stand-in for Gradle's Task: a named unit of work of a project with the dependsOn, finalizedBy,
 * actions, inputs and outputs that the plugin and build scripts set; GradleMain orders and runs it.
 */
package org.gradle.api

class Task {
  String name
  Project project
  def ext = [:]
  def dependencies = []
  def finalizers = []
  def actions = []
  def inputs = new TaskFiles()
  def outputs = new TaskFiles()

  String getPath() { (project.path == ':' ? '' : project.path) + ':' + name }

  Task dependsOn(Object... tasks) { dependencies.addAll(tasks.toList().flatten()); this }

  Task finalizedBy(Object... tasks) { finalizers.addAll(tasks.toList().flatten()); this }

  Task doLast(Closure action) { actions << action; this }

  Task leftShift(Closure action) { doLast(action) }

  void execute() {
    for (action in actions) {
      this.with(action)
    }
  }
}

/* Stand-in for Gradle's task inputs and outputs: the files a task declares that it reads or writes. */
class TaskFiles {
  def files = []

  void file(path) { files << path }
}
