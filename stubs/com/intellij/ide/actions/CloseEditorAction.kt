// Stand-in for the host platform's "Close" editor-tab action (Window | Editor Tabs): closes the selected editor's file.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager

class CloseEditorAction : AnAction("Close") {
  override fun actionPerformed(e: AnActionEvent) {
    val manager = FileEditorManager.getInstance(e.project ?: return)
    manager.selectedFiles.firstOrNull()?.let { manager.closeFile(it) }
  }
}
