/*
 * Resolves binaries from sources through AppCodeDirectories, converting the returned path to a
 * File.
 */
package com.jetbrains.rider.macos.ideaInterop

import com.jetbrains.cidr.OCPathManagerCustomization
import com.jetbrains.rider.run.multiPlatform.ios.sessions.utils.AppCodeDirectories
import java.io.File

class RiderOCPathManagerCustomization : OCPathManagerCustomization() {
  override fun getBinFileFromSources(relativePath: String): File = AppCodeDirectories.getBinFilePromSources(relativePath).toFile()
}
