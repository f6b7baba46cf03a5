/*
 * Stand-in for the gradle command: reads a build's settings.gradle, evaluates the root's and each
 * included project's build.gradle with its Project as delegate, then runs the tasks asked for in
 * Gradle's order, printing each task's path as it runs.
 */
package org.gradle.launcher

import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.api.Project
import org.gradle.api.Task

class GradleMain {

  /* Arguments: the build directory, then the task names to run */
  static void main(String[] args) {
    try {
      execute(evaluate(new File(args[0])), args.toList().drop(1))
    }
    catch (Throwable failure) {
      System.err.println("BUILD FAILED: $failure.message")
      System.exit(1)
    }
  }

  static Project evaluate(File buildDir) {
    def rootDir = buildDir.canonicalFile
    def root = new Project(name: rootDir.name, path: ':', projectDir: rootDir)
    root.rootProject = root
    root.projects[':'] = root
    def include = { String... names ->
      for (name in names) {
        root.projects[':' + name] = new Project(name: name, path: ':' + name, projectDir: new File(rootDir, name), rootProject: root)
      }
    }
    run(new File(rootDir, 'settings.gradle'), new Expando(include: include))
    for (project in root.projects.values()) {
      run(new File(project.projectDir, 'build.gradle'), project)
    }
    root
  }

  /* Runs the tasks asked for, each once, its dependsOn before it and its finalizers after it; returns them in that order */
  static List<Task> execute(Project root, List<String> names) {
    def requested = names.collectMany { name ->
      name.contains(':') ? [root.findTask(name)] : (root.projects.values().findResults { it.tasks[name] } ?: [root.findTask(name)])
    }
    def inRun = [] as LinkedHashSet
    def collect
    collect = { Task task ->
      if (inRun.add(task)) {
        (resolve(task, task.dependencies) + resolve(task, task.finalizers)).each(collect)
      }
    }
    requested.each(collect)

    def executed = []
    def visit
    visit = { Task task ->
      if (!executed.contains(task)) {
        def before = resolve(task, task.dependencies) + inRun.findAll { resolve(it, it.finalizers).contains(task) }
        before.each(visit)
        println(task.path)
        task.execute()
        executed << task
      }
    }
    inRun.each(visit)
    executed
  }

  private static List<Task> resolve(Task task, List tasks) {
    tasks.collect { (it instanceof Task) ? it : task.project.findTask(it.toString()) }
  }

  private static void run(File script, delegate) {
    if (script.exists()) {
      def shell = new GroovyShell(GradleMain.classLoader, new CompilerConfiguration(scriptBaseClass: DelegatingScript.name))
      def parsed = shell.parse(script)
      parsed.setDelegate(delegate)
      parsed.run()
    }
  }
}
