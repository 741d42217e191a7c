/*
 * Extension point through which providers contribute name–value environment pairs. Providers
 * marked by isDynamic are collected separately from the others.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.extensions.ExtensionPointName

interface RiderBackendEnvProvider {
  open fun isDynamic(): Boolean = false

  val environment: Iterable<Pair<String, String>>

  companion object {
    val EP_NAME = ExtensionPointName<RiderBackendEnvProvider>("com.intellij.rider.protocol.hostEnvProvider")

    // The two getters partition providers by isDynamic, so each provider's pairs appear in exactly
    // one result. Duplicate names are kept as they are, not merged.
    fun getNonDynamicEnvironment(): Iterable<Pair<String, String>> =
      EP_NAME.extensionList.filterNot {
        it.isDynamic()
      }.flatMap{
        it.environment
      }

    fun getDynamicEnvironment(): Iterable<Pair<String, String>> =
      EP_NAME.extensionList.filter{
        it.isDynamic()
      }.flatMap{
        it.environment
      }
  }
}
