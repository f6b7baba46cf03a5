/*
 * Stand-in for Gradle's Plugin interface: the host calls apply(target) when a build script applies
 * the plugin by id.
 */
package org.gradle.api

interface Plugin<T> {
  void apply(T target)
}
