// Stand-in for the host platform's FileEditorManagerEx: the file editor manager with tab presentation updates.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManagerEx : FileEditorManager() {
  /** Redraws the tab of [file]; this host shows no tabs, so it only counts the requests. */
  open fun updateFilePresentation(file: VirtualFile) {
    presentationUpdates++
  }

  var presentationUpdates: Int = 0
    private set

  companion object {
    @JvmStatic
    fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx
  }
}
