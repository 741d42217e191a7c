package com.jetbrains.rider.macos

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.rider.run.multiPlatform.ios.sessions.IOSSessionDirectories

/**
 * The folders of the local iOS session: the Xcode chosen in this IDE's settings.
 */
class IOSLocalSessionDirectories(private val project: Project) : IOSSessionDirectories {
  override suspend fun getXcodeAppPath(): String? = Xcode.getInstance().takeIf { it.isInstalled }?.applicationFilePath
}
