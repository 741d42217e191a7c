package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.components.Service

/** What the updater of the user's part of the workspace model knows: how many folders the user attached beside the solution. */
@Service(Service.Level.PROJECT)
class WorkspaceUserModelUpdaterInfo {
  @Volatile
  var attachedFoldersCount: Int = 0
}
