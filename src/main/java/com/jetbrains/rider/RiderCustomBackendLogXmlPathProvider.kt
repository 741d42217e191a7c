package com.jetbrains.rider

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.Path

/**
 * Lets a plug-in give the backend's log configuration file instead of bin/backend-log.xml.
 */
interface RiderCustomBackendLogXmlPathProvider {
  fun getPath(): Path?

  companion object {
    val EP_NAME = ExtensionPointName<RiderCustomBackendLogXmlPathProvider>("com.intellij.rider.customBackendLogXmlPathProvider")

    /** The first path a registered provider gives, or null. */
    fun getBackendLogXmlPath(): Path? = EP_NAME.extensionList.firstNotNullOfOrNull { it.getPath() }
  }
}
