package com.jetbrains.rider.icons

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

/**
 * The icons made from the backend's icon models, kept by what names them, so each is loaded once.
 */
class RiderIconCache {
  private val icons = ConcurrentHashMap<String, Icon>()

  fun getOrPut(key: String, load: () -> Icon): Icon = icons.getOrPut(key, load)

  /**
   * An icon of the backend's packs, kept under its pack and name.
   */
  fun getOrPut(iconPack: String, iconName: String, load: () -> Icon): Icon = getOrPut("$iconPack/$iconName", load)

  companion object {
    fun getInstance(): RiderIconCache = ApplicationManager.getApplication().getService(RiderIconCache::class.java)
  }
}
