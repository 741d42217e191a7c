/*
 * Vetoes dynamic loading of the plugin com.intellij.ml.llm unless every protocol host's backend
 * process sets AIAssistantPlugin to true in its extra environment variables; unloading is never
 * vetoed.
 */
package com.jetbrains.rider.platform

import com.intellij.ide.plugins.DynamicPluginVetoer
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolManager

class AIPluginLoadVetoer: DynamicPluginVetoer {
  override fun vetoPluginLoad(pluginDescriptor: IdeaPluginDescriptor): Boolean {
    if (pluginDescriptor.pluginId.idString == "com.intellij.ml.llm")
      // A host with a null backend process counts as unset and vetoes; with no hosts, any() is
      // false and loading goes ahead.
      return ProtocolManager.getInstance().protocolHosts.any {
        ((it as IProtocolHostWithBackend).resharperProcess?.extraEnvVars ?: emptyMap())["AIAssistantPlugin"] != "true"
      }

    return false
  }

  override fun vetoPluginUnload(pluginDescriptor: IdeaPluginDescriptor): String? {
    return null
  }
}
