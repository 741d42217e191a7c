// Stand-in for the host platform's PluginUtils: the loaded plug-in whose class loader finds a class.
package com.intellij.ide.plugins

object PluginUtils {
  @JvmStatic
  fun getPluginDescriptorOrPlatformByClassName(className: String): IdeaPluginDescriptor? =
    PluginManagerCore.getPlugins().firstOrNull { plugin ->
      runCatching { Class.forName(className, false, plugin.pluginClassLoader) }.isSuccess
    }
}
