// Stand-in for the host platform's DynamicPluginVetoer: may refuse loading or unloading a plug-in while running.
package com.intellij.ide.plugins

interface DynamicPluginVetoer {
  fun vetoPluginUnload(pluginDescriptor: IdeaPluginDescriptor): String? = null
  fun vetoPluginLoad(pluginDescriptor: IdeaPluginDescriptor): Boolean = false
}
