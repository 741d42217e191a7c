// Stand-in for the host client's UI context of a project: what the user works in (here: the selected file editor); a
// change of it is signalled.
package com.jetbrains.rdclient.services.uiContext

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal

@Service(Service.Level.PROJECT)
class UiContextManager(project: Project) {
  private val changes = Signal<Unit>()

  /** Fired when the UI context changes (changes the host ignores, such as hints and popups, are not told). */
  val anyChangeExceptIgnoring: ISource<Unit> get() = changes

  init {
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) = changes.fire(Unit)
    })
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UiContextManager = project.getService(UiContextManager::class.java)
  }
}
