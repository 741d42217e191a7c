// Stand-in for the front-end client layer's UI context manager: tells when what the user works in (the project's open and selected editors) changes.
package com.jetbrains.rdclient.services.uiContext

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.ide.model.uicontext.ContextKey
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

@Service(Service.Level.PROJECT)
class UiContextManager(project: Project) : Disposable {
  private val changes = Signal<Unit>()

  /** Fires when an editor of the project opens or closes, or another one is selected. */
  val anyChange: ISource<Unit> get() = changes

  /** The changes that are not ignored (all of them, unless a caller set a narrower source). */
  var anyChangeExceptIgnoring: ISource<Unit> = changes

  private val keySignals = ContextKey.values().associateWith { Signal<Unit>() }

  /** The parts of the context a change can be told of by. */
  val keysForSignal: List<ContextKey> get() = keySignals.keys.toList()

  /** Lives as long as the manager. */
  val componentLifetime: LifetimeDefinition = LifetimeDefinition()

  /** Tells that the context's [key] part changed. */
  fun fireChange(key: ContextKey) {
    keySignals.getValue(key).fire(Unit)
    changes.fire(Unit)
  }

  /** A signal that fires, for [lifetime], whenever any of [keys] changes. */
  fun createDisjunctionSignal(lifetime: Lifetime, keys: List<ContextKey>): ISource<Unit> {
    val signal = Signal<Unit>()
    for (key in keys) keySignals.getValue(key).advise(lifetime) { signal.fire(Unit) }
    return signal
  }

  init {
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) = fireChange(ContextKey.Editor)
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) = fireChange(ContextKey.Editor)
      override fun selectionChanged(event: FileEditorManagerEvent) = fireChange(ContextKey.Editor)
    })
  }

  override fun dispose() = componentLifetime.terminate()

  /**
   * Whether [timestamps] (what the front end saw when it asked the backend for something) still hold: each is one the
   * timestamp providers give for the focus now; none always hold.
   */
  fun isActualValues(timestamps: List<ActionTimestampModel>): Boolean {
    if (timestamps.isEmpty()) return true
    val now = ActionTimestampModelProvider.createTimestampModels("ShowIntentionActions", DataManager.getInstance().getDataContext())
    return timestamps.all { it in now }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UiContextManager = project.service()
  }
}
