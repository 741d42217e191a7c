package com.jetbrains.rider.protocol

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.util.logMeasuredStartupTime

class EarlyReSharperProcess(lifetime: Lifetime,
                            port: Int,
                            override val extraFlags: List<String>,
                            val extraDirs: String,
                            val xmlDescriptor: String,
                            val extraVars: Map<String, String>) : ReSharperProcessBase(lifetime, port, false) {
  companion object {
    const val startTimeKey = "StartTime"
  }

  /**
   * start() runs here, after the constructor properties are assigned, so the overridden getters
   * already return the passed values; the timing log follows once start() returns.
   */
  init {
    start()
    val log = Logger.getInstance(EarlyReSharperProcess::class.java)
    logMeasuredStartupTime(log, startTimeKey)
  }

  override val dotNetPluginsExtraDirs: String
    get() = extraDirs
  override val dotNetPluginsXmlDescriptor: String
    get() = xmlDescriptor

  override val extraEnvVars: Map<String, String>
    get() = extraVars

  override val isInternal: Boolean get() {
    // True only when the JVM system property idea.is.internal is set to true.
    return java.lang.Boolean.getBoolean("idea.is.internal")
  }

  override val isUnitTesting: Boolean get() {
    return PluginManagerCore.isUnitTestMode
  }
}
