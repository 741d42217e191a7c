package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.Suppressor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rdclient.services.IdeBackend

/** The typing sessions of a project session: typed keys and typing actions shown at once and merged with the backend's answer. */
interface ITypingSessions {
  /** True while a session is open. */
  val isSessionActive: IOptProperty<Boolean>

  /** Held while the front end's typing must not reach the backend yet. */
  val suppressor: Suppressor

  /** Whether the backend has confirmed every writable typing of the open session (true with no session). */
  val isTypingSessionSynced: Boolean

  /** Runs [action] once the backend has the typed text (at once when nothing is pending; never after a rollback). */
  fun adviseBackendTypingsSynced(id: String, lifetime: Lifetime, action: () -> Unit)

  fun type(c: Char, typedHandler: FrontendTypedHandler, editor: Editor, backend: IdeBackend, optimisticTypedHandler: (Char, Editor) -> Unit): TypedHandlerDelegate.Result

  fun executeTypedAction(actionId: String, editor: Editor, dataContext: DataContext, optimisticTypedAction: () -> Unit)

  fun executeUnderSessionWithNextTimestamp(editor: Editor, block: (Int) -> Unit)

  /** Sends [ch] and allows local changes until the returned cookie is disposed. */
  fun typeCharCookie(ch: Char, editor: Editor, project: Project): Disposable

  fun forceCloseActiveSession(reason: String)

  fun waitForSessionTermination(reason: String)

  fun hasActiveSession(): Boolean
}
