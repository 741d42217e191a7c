/*
 * Decides for each typed character whether the backend typing assist handles it as a blocking,
 * writable call or only gets a one-way read-only notice while the editor types the character
 * itself. typeChar first builds a TypeData with the completion-terminator flag, the next timestamp
 * from TypingSessionMediator and the current nanoTime. It then notifies BEFORE_TYPING_SENT
 * listeners and branches on shouldTypeSynchronously. The returned Result tells the platform
 * whether other typed handlers still run.
 */
package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.TypeData
import com.jetbrains.rd.ide.model.typingAssistModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.services.RiderDefaultBackend

@RiderOnly
object SynchronousFrontendTypedHandlerStrategy : FrontendTypedHandlerStrategy {
  private val LOG = Logger.getInstance(SynchronousFrontendTypedHandlerStrategy::class.java)

  /**
   * The backend must be a RiderDefaultBackend or the cast throws. Without a typed handler the
   * answer is false. Otherwise a single edit point is required, plus either a writable assist for
   * this character or the registry key that forces every symbol.
   */
  private fun shouldTypeSynchronously(backend: IdeBackend, editor: Editor, charTyped: Char): Boolean {
    val handler = (backend as RiderDefaultBackend).getTypedHandler(editor)
                  ?: return false

    return !editor.hasMultipleEditPoints() &&
           (handler.isWritableTypingAssist(editor, charTyped) || Registry.`is`("rider.typing.syncAllSymbols"))
  }

  override fun typeChar(c: Char, typedHandler: FrontendTypedHandler, editor: Editor, backend: IdeBackend): Result {
    val typeData = TypeData(c, typedHandler.isCompletionTerminator(editor, c), TypingSessionMediator.nextTimestamp(), System.nanoTime())

    // An editor with no project throws IllegalStateException before any listener or backend call
    // happens.
    val project = editor.project ?: error("project is null")
    project.messageBus.syncPublisher(FrontendTypedHandlerManager.BEFORE_TYPING_SENT).beforeSendType(editor, typeData.timestamp, typeData.isCompletionTerminator)

    // STOP ends the typed-handler chain because the backend call already handled the character;
    // CONTINUE lets the platform go on inserting it after the read-only notice.
    return if (shouldTypeSynchronously(backend, editor, c)) {
      emulateTypeSynchronously(backend, typeData)
      Result.STOP
    } else {
      sendReadonlyType(backend, typeData)
      Result.CONTINUE
    }
  }

  private fun sendReadonlyType(backend: IdeBackend, typeData: TypeData) {
    LOG.debug("Backend typing assist. Send readonly $typeData")
    // fire sends the data without waiting for a reply, so typing is never held up here.
    backend.solution.typingAssistModel.readonlyType.fire(typeData)
  }

  private fun emulateTypeSynchronously(backend: IdeBackend, typeData: TypeData) {
    if (LOG.isTraceEnabled) {
      LOG.trace("Backend typing assist. Send writable $typeData")
    }
    val start = System.nanoTime()
    // This blocks the calling thread until the backend answers; Lifetime.Eternal means no lifetime
    // can cancel the call. The trace line uses whole milliseconds, so 2_500_000 ns logs as 2ms.
    backend.callSynchronously(backend.solution.typingAssistModel.emulateType, typeData, Lifetime.Eternal)
    val end = System.nanoTime()
    if (LOG.isTraceEnabled) {
      LOG.trace("emulateType('$typeData'): ${(end - start) / 1_000_000}ms")
    }
  }
}
