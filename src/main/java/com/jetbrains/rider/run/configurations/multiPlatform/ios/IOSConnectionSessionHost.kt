package com.jetbrains.rider.run.configurations.multiPlatform.ios

import com.intellij.openapi.project.Project

/**
 * What an iOS session is held for: the project whose run configurations use the Mac it connects to.
 */
class IOSConnectionSessionHost(val project: Project)
