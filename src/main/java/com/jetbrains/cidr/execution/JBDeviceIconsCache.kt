/*
 * Keeps one cache per device id, each mapping app bundle ids to icons scaled to
 * DEFAULT_APP_ICON_SIZE, with the companion holding the registry of caches. getCachedIcon only
 * reads and falls back to DEFAULT_APP_ICON. fetchOrCache suspends while the helper fetches the
 * bundle image, then scales it and stores it, storing the default when no image comes back. The
 * default icon is built once from the workspace icon for the 'APPL' file type through Foundation
 * calls.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.intellij.ui.mac.foundation.NSWorkspace
import com.intellij.util.ImageLoader
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBImageIcon
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo

import java.awt.Image
import java.util.concurrent.ConcurrentHashMap

import javax.swing.Icon

import org.jetbrains.annotations.NonNls

/**
 * Cache for application icons.
 * Provides both cached lookups and on-demand fetching.
 *
 * The cache is lazily initialized - icons are fetched when requested.
 */
class JBDeviceIconsCache {
  /**
   * Entries are added or replaced but never removed in this code.
   */
  private val myApplicationIconsCache = ConcurrentHashMap<String, Icon>()
  companion object {
    const val DEFAULT_APP_ICON_SIZE = 18
    // Computed once when the companion initializes, with a scaled empty icon as fallback when the
    // native lookup gives no image.
    val DEFAULT_APP_ICON: Icon = loadApplicationIcon() ?: JBUI.scale(EmptyIcon.create(DEFAULT_APP_ICON_SIZE))
    private val cachesForDevices = ConcurrentHashMap<String, JBDeviceIconsCache>()

    // Scales by target width over source width, so a 512-wide image gets 18/512 ≈ 0.035 and height
    // keeps the aspect ratio; unknown or non-positive sizes give null.
    private fun toScaledIcon(image: Image): JBImageIcon? {
      val width = image.getWidth(null)
      val height = image.getHeight(null)
      if (width > 0 && height > 0) {
        val scale = DEFAULT_APP_ICON_SIZE.toDouble() / width
        val scaledImage = ImageLoader.scaleImage(image, scale)
        return JBImageIcon(scaledImage)
      }
      return null
    }

    private fun loadApplicationIcon(): Icon? {
      return loadFileTypeImage("'APPL'")?.let { toScaledIcon(it) }
    }

    private fun loadFileTypeImage(@NonNls fileType: String): Image? {
      // Drained in finally, so the Objective-C objects created below are released even on the
      // early return.
      val pool = Foundation.NSAutoreleasePool()
      try {
        val workspace: ID = NSWorkspace.getInstance()
        val icon: ID = Foundation.invoke(
          workspace,
          "iconForFileType:",
          Foundation.nsString(fileType),
        )
        val cgImage: ID = Foundation.invoke(
          icon,
          "CGImageForProposedRect:context:hints:",
          ID.NIL,
          ID.NIL,
          ID.NIL,
        )
        // The bitmap representation wraps the CGImage so it can be encoded as PNG.
        val allocated = Foundation.invoke(Foundation.getObjcClass("NSBitmapImageRep"), "alloc")
        val bitmapRep: ID = Foundation.invoke(allocated, "initWithCGImage:", cgImage)
        // 4 is the PNG file type of NSBitmapImageRep
        val pngData: ID = Foundation.invoke(
          bitmapRep,
          "representationUsingType:properties:",
          4,
          ID.NIL,
        )

        // A nil encoding result leads loadApplicationIcon to return null, which triggers the
        // empty-icon fallback.
        if (Foundation.isNil(pngData)) return null

        return Foundation.NSData(pngData).createImageFromBytes()
      }
      finally {
        pool.drain()
      }
    }

    fun cacheForDevice(id: String): JBDeviceIconsCache {
      // If two threads race, both may build a cache, but putIfAbsent returns the stored one, so
      // every caller gets the same instance.
      return cachesForDevices[id] ?: {
        val newCache = JBDeviceIconsCache()
        cachesForDevices.putIfAbsent(id, newCache) ?: newCache
      }()
    }
  }

  private suspend fun fetchIconOrDefault(device: ExtensionsDebuggingHelper, appInfo: HostApplicationInfo): Icon {
    // Missing images and unscalable sizes both end in DEFAULT_APP_ICON, so the result is never
    // null.
    return device.fetchIconImageForBundle(appInfo)?.let { img -> toScaledIcon(img) } ?: DEFAULT_APP_ICON
  }

  /**
   * Returns default icon if not found.
   * Does not queue any icon fetching, for that use [fetchOrCache] method.
   */
  fun getCachedIcon(bundleId: @NlsSafe String): Icon {
    return myApplicationIconsCache[bundleId] ?: DEFAULT_APP_ICON
  }

  /**
   * Suspends while the app icon is fetched from the device and converted to Icon, then stores it in the cache.
   * With [forceFetch] an already cached icon is replaced.
   */
  suspend fun fetchOrCache(
    device: ExtensionsDebuggingHelper,
    appInfo: HostApplicationInfo,
    forceFetch: Boolean,
  ) {
    if (forceFetch) {
      myApplicationIconsCache[appInfo.bundleId] = fetchIconOrDefault(device, appInfo)
    }
    else {
      // Concurrent callers may both fetch, and putIfAbsent keeps whichever icon was stored first.
      if (myApplicationIconsCache[appInfo.bundleId] == null) {
        val icon = fetchIconOrDefault(device, appInfo)
        myApplicationIconsCache.putIfAbsent(appInfo.bundleId, icon)
      }
    }
  }
}
