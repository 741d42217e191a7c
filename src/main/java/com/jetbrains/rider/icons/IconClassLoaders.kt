package com.jetbrains.rider.icons

import com.intellij.ide.plugins.PluginManagerCore

/**
 * The class loader that holds the icon resource at [path]: the front end's own, or that of another
 * loaded plug-in; null when none has it.
 */
fun tryFindIconClassLoader(path: String): ClassLoader? {
  val resource = path.removePrefix("/")
  val loaders = sequenceOf(RiderIconCache::class.java.classLoader) + PluginManagerCore.getPlugins().asSequence().mapNotNull { it.pluginClassLoader }
  return loaders.firstOrNull { it.getResource(resource) != null }
}
