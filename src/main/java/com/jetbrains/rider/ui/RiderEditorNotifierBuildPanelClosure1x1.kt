package com.jetbrains.rider.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Key
import com.intellij.ui.EditorNotificationPanel
import kotlinx.coroutines.CoroutineScope

/** Takes a notifier's panel down on the EDT: off the editor's top and out of its key, if it is still the stored one. */
internal class RiderEditorNotifierBuildPanelClosure1x1(
  private val notifier: RiderEditorNotifier,
  private val editor: FileEditor,
  private val panel: EditorNotificationPanel,
  private val key: Key<EditorNotificationPanel>?
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (notifier.project.isDisposed) return
    FileEditorManager.getInstance(notifier.project).removeTopComponent(editor, panel)
    if (key != null && editor.getUserData(key) === panel) editor.putUserData(key, null)
  }
}
