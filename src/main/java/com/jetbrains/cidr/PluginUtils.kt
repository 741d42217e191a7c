/*
 * Reports which IDE capabilities are present by checking the platform type and which plugin or
 * module IDs are enabled. Every check except the AppCode platform test returns false until plugins
 * are initialized.
 */
package com.jetbrains.cidr

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.util.PlatformUtils

object PluginUtils {
  private val kmmPluginId = PluginId.getId("com.jetbrains.kmm")
  private val mobilePluginId = PluginId.getId("com.intellij.modules.mobile-capable")
  private val clionModuleId = PluginId.getId("com.intellij.modules.clion")

  @JvmStatic
  fun hasAppCode(): Boolean {
    if (PlatformUtils.isAppCode()) return true
    if (!PluginManagerCore.arePluginsInitialized()) return false
    return PluginManagerCore.getPluginSet().isPluginEnabled(mobilePluginId)
      || PluginManagerCore.getPluginSet().isPluginEnabled(kmmPluginId)
  }

  @JvmStatic
  fun isIdeaWithKmm(): Boolean {
    // True only when the KMM plugin is enabled and the host is IntelliJ or has the AndroidStudio
    // platform prefix.
    return PluginManagerCore.arePluginsInitialized()
      && PluginManagerCore.getPluginSet().isPluginEnabled(kmmPluginId)
      && (PlatformUtils.isIntelliJ() || PlatformUtils.getPlatformPrefix() == "AndroidStudio")
  }

  @JvmStatic
  fun hasCLion(): Boolean {
    return PluginManagerCore.arePluginsInitialized()
      && PluginManagerCore.getPluginSet().isPluginEnabled(clionModuleId)
  }
}
