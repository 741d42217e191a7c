package com.jetbrains.rider.projectView

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/** Lets a file event become a project-model command although it was not made by the user inside a command. */
interface VfsToProjectModelEventsCustomizer {
  companion object {
    val EP_NAME: ExtensionPointName<VfsToProjectModelEventsCustomizer> = ExtensionPointName.create("com.intellij.rider.vfsToProjectModelEventsCustomizer")
  }

  fun accept(event: VFileEvent): Boolean
}
