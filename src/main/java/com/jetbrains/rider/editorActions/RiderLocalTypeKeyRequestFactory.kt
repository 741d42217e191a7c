/*
 * Decides, for each locally typed character, whether a type-key request is created and of which
 * kind. createRequest stops while the patch engine already has an active patch, captures caret and
 * undo state, clears the per-editor frontend flag, and then types the character through
 * typeFrontend to obtain a patch. Single-caret insert-mode typing within the line yields
 * RiderFrontendTypeKeyRequest unless the language policy or the editor flag forces frontend
 * execution. Every other case yields RiderFrontendOnlyTypeKeyRequest.
 */
package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedActionHandler
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncRawTypedHandler
import com.jetbrains.rdclient.editorActions.cwm.FrontendTypeKeyRequestBase
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.rider.model.RiderTypeKeyRequestWithPatch
import com.jetbrains.rider.rdclient.languages.assists.EXECUTE_ON_FRONTEND

class RiderLocalTypeKeyRequestFactory(session: ClientAppSession) : FrontendAsyncRawTypedHandler.LocalTypeKeyRequestFactory(session) {

  override suspend fun createRequest(editor: Editor,
                                     editorId: TextControlId,
                                     charTyped: Char,
                                     nextHandler: TypedActionHandler,
                                     dataContext: DataContext): FrontendAsyncRequest? {
    val engine = session.engine

    // Returning null means no request is created for this keystroke.
    if (engine.hasActivePatch) {
      return null
    }

    // Taken before typeFrontend runs, so it reflects the caret position at the moment of the
    // keystroke.
    val isPastLineEnd = isCaretPastLineEnd(editor)
    val undoHistoryResetToken = createResetUndoHistoryToken(editor)

    // Cleared before typing, so the EXECUTE_ON_FRONTEND check below sees only a value set again
    // during typeFrontend.
    clearExecuteOnFrontendFlag(editor)
    val patch = typeFrontend(engine, charTyped, nextHandler, editor, dataContext)
    if (isReadOnly(editor) && patch.changes.isEmpty()) // no patch changes means there was no changes to a read-only file
      return null

    val project = editor.project
    // Example: two carets, overwrite mode, or a caret in virtual space past the line end each take
    // the else branch and get the frontend-only request, whatever the language.
    if (project != null && editor.caretModel.caretCount <= 1 && editor.isInsertMode && !isPastLineEnd) {
      val language = PsiUtilBase.getLanguageInEditor(editor, project)
      // Either source is enough. The flag counts only when it is exactly true; null and false
      // count as unset.
      val executeOnFrontend = language != null && RiderTypingPolicy.forceFrontendExecutionFor(language) ||
                              editor.getUserData(EXECUTE_ON_FRONTEND) == true
      return if (executeOnFrontend)
        RiderFrontendOnlyTypeKeyRequest(patch, charTyped, editorId, session, undoHistoryResetToken)
      else RiderFrontendTypeKeyRequest(patch, charTyped, editorId, session, undoHistoryResetToken)

    } else {
      return RiderFrontendOnlyTypeKeyRequest(patch, charTyped, editorId, session, undoHistoryResetToken)
    }
  }

  /**
   * A document without a backing file relies only on its own writable state.
   */
  private fun isReadOnly(editor: Editor): Boolean {
    val file = FileDocumentManager.getInstance().getFile(editor.document)
    return !editor.document.isWritable || (file != null && file.getUserData(READONLY_FILE_KEY) == true)
  }

  private fun clearExecuteOnFrontendFlag(editor: Editor) {
    editor.putUserData(EXECUTE_ON_FRONTEND, null)
  }

  /**
   * Compares logical columns. With the caret at column 12 on a 10-column line, 12 > 10 returns
   * true; at column 10 it returns false.
   */
  private fun isCaretPastLineEnd(editor: Editor): Boolean {
    val lineNumber = editor.document.getLineNumber(editor.caretModel.offset)
    val endOfLineOffset = editor.document.getLineEndOffset(lineNumber)
    val endOfLinePosition = editor.offsetToLogicalPosition(endOfLineOffset)
    return editor.caretModel.logicalPosition.column > endOfLinePosition.column
  }

  /**
   * Single-caret request whose model always carries the frontend patch and whose redo replays the
   * keystroke.
   */
  class RiderFrontendTypeKeyRequest(patch: RdPatch, private val charTyped: Char, val editorId: TextControlId, session: ClientAppSession,
                                    resetUndoHistoryToken: ResetUndoHistoryToken?) :
    FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken),
    FrontendTypeKeyRequestBase {

    override fun isBatchingAllowed(): Boolean = true

    /**
     * First calls truncatePrefix with a count of 1 on the editor's active LookupImpl, if there is
     * one. It then retypes the character inside recordChanges, so the replay becomes the returned
     * patch.
     */
    override fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
      (editorId.toEditorOrNull()?.let { LookupManager.getActiveLookup(it) as? LookupImpl })?.truncatePrefix(false, 1, false)

      // If the editor is gone or is not an EditorImpl, nothing is retyped and the empty patch is
      // returned.
      val editor = editorId.toEditorOrNull() as? EditorImpl ?: return FrontendAsyncRequest.emptyPatch
      return session.engine.recordChanges("Redoing type '" + charTyped + "'") {
        editor.type(charTyped.toString())
      }
    }

    override fun createModel(): RdRequest = RiderTypeKeyRequestWithPatch(charTyped, editorId, patch)

    /**
     * Checks client-id consistency against the editor's own client id, labelled with the debug
     * description and document id.
     */
    fun assertClientId() = assertClientIdConsistency(ClientId(editorId.clientId),
                                                     debugDescription() + "::" + editorId.documentId)

    override fun debugDescription() = "Type key request '$charTyped' Patch: ${patch.printToString()}"
  }
}
