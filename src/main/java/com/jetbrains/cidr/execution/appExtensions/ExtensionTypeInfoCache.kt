/*
 * Stores, per lowercased platform family and extension type id, a debug mode plus a map from host
 * bundle id to post-launch action, all filled from Xcode extension dictionaries. Entries must be
 * cached through cacheXcodeExtensionEntry first; until then the getters return DEFAULT or null
 * rather than failing. Lookups use the platform id exactly as given, so only lowercase ids match
 * stored data. Every getter goes through getPlatformCache, which also stores an empty platform map
 * for unknown ids.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.jetbrains.cidr.xcode.Dictionary
import org.jetbrains.annotations.NonNls
import java.util.Locale

/**
 * This class preserves app extensions debug information.
 */
internal class ExtensionTypeInfoCache {
  /**
   * Nested map has the following structure: platform -> extension type info map: extension type id -> extension type info.
   */
  private val myExtensionInfoCache: MutableMap<String, MutableMap<String /* extension type id */, ApplicationExtensionTypeDebugInfo>> = HashMap()

  /**
   * Method parses Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier entry.
   *
   * Each `entry` child maps an `extensionPoint` to its `debugMode` and, optionally,
   * to a post-launch `action` for the host `bundleIdentifier`.
   */
  fun cacheXcodeExtensionEntry(xcodeExtensionDictionary: Dictionary) {
    // A dictionary without platformFamily is skipped entirely; the lowercasing uses the default
    // locale.
    val platformId = xcodeExtensionDictionary.getString("platformFamily")?.lowercase(Locale.getDefault()) ?: return
    val extensionTypeInfoCache = getPlatformCache(platformId)
    xcodeExtensionDictionary.getAttributeList("entry", Dictionary::class.java, null)?.forEach { innerEntry: Dictionary ->
      val extensionTypeId = innerEntry.getString("extensionPoint")
      val postLaunchActionId = innerEntry.getString("action")
      val extensionDebugMode = innerEntry.getString("debugMode")
      if (extensionTypeId.isNullOrEmpty()) {
        return@forEach
      }
      // A missing or unparseable debugMode falls back to DEFAULT.
      val mode = if (extensionDebugMode != null) ApplicationExtensionDebugMode.parse(extensionDebugMode) ?: ApplicationExtensionDebugMode.DEFAULT else ApplicationExtensionDebugMode.DEFAULT
      // The first entry seen for an extension type fixes its mode; later entries with the same
      // extensionPoint only add actions, and their debugMode is ignored.
      val extensionTypeInfo = extensionTypeInfoCache.computeIfAbsent(extensionTypeId) {
        ApplicationExtensionTypeDebugInfo(mode, HashMap())
      }
      if (!postLaunchActionId.isNullOrEmpty()) {
        // Without a bundleIdentifier the action is stored under the empty key, which
        // getPostLaunchActionId consults for any host; a repeated key overwrites the earlier
        // action.
        val extensionBundleId = innerEntry.getString("bundleIdentifier") ?: ""
        extensionTypeInfo.postLaunchActionsMap[extensionBundleId] = postLaunchActionId
      }
    }
  }

  /**
   * Creates and keeps an empty map on first request, so even read-only lookups add platform
   * entries.
   */
  private fun getPlatformCache(platformFamilyId: String): MutableMap<String, ApplicationExtensionTypeDebugInfo> {
    return myExtensionInfoCache.computeIfAbsent(platformFamilyId) { HashMap() }
  }

  fun getPostLaunchActionId(platformFamilyId: String, extensionTypeId: String, hostAppBundleId: String): String? {
    val platformMap = getPlatformCache(platformFamilyId)
    // With actions {"com.a": X, "": Y}, host "com.a" gets X, any other host gets Y, and an unknown
    // extension type gives null.
    val postLaunchActionId = platformMap[extensionTypeId]?.postLaunchActionsMap?.get(hostAppBundleId)
    if (postLaunchActionId != null) {
      return postLaunchActionId
    }
    // try context-less postLaunchActionId
    return platformMap[extensionTypeId]?.postLaunchActionsMap?.get("")
  }

  fun getDebugMode(platformFamilyId: String, extensionTypeId: String): ApplicationExtensionDebugMode {
    // An unknown platform or extension type yields DEFAULT.
    return getPlatformCache(platformFamilyId)[extensionTypeId]?.debugMode ?: ApplicationExtensionDebugMode.DEFAULT
  }

  companion object {
    @NonNls
    const val XCODE_EP_NAME: String = "Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier"
  }
}
