/*
 * Represents one backend completion item in the lookup list and performs its insertion. Rendering
 * uses the item's model display name and an icon converted once from the model and cached. On
 * insert, the text is first applied in the frontend editor, for one caret or for several. When the
 * backend takes part, that edit is recorded as a patch inside an accumulating patch engine
 * session. The patch is then sent to the backend together with the item data, the completion
 * session id and an undo reset token.
 */
package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionPhase
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.ide.DataManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.editor.createModelCaretState
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.ItemCompletionData
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEvaluationMode
import com.jetbrains.rd.ide.model.RdPrefixRange
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.ui.completion.renderCompletionItemByModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.actions.base.getActionContinuationHolder
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.rider.completion.ClientCompletionSupport
import com.jetbrains.rider.completion.patchEngine.RiderPatchEngineProtocolProvider
import com.jetbrains.rider.editors.getPsiFile

import java.lang.invoke.MethodHandles

import javax.swing.Icon

/**
 * sessionId identifies the completion session in requests sent to the backend, and
 * isBackendInvolved decides whether insertion is only local or also recorded and sent.
 */
class RiderPatchEngineProtocolItem(
  val session: ClientProjectSession,
  completionItem: CompletionItem,
  completionLifetime: Lifetime,
  val sessionId: Int,
  val evaluationMode: RdEvaluationMode,
  val isBackendInvolved: Boolean
) : ProtocolLookupItemBase(completionItem, completionLifetime) {


  companion object {
    private var NEXT_GROUP_ID = 0

    /**
     * The shared counter gives each call a new id such as "Complete0" and then "Complete1", so
     * consecutive completions are not merged into one undo step.
     */
    private fun createGroupId(): String {
      val groupId = NEXT_GROUP_ID++
      return "Complete$groupId"
    }

  }

  init {
    // Marks the item for direct insertion by the platform completion handler.
    putUserData(CodeCompletionHandlerBase.DIRECT_INSERTION, true)
  }

  var updateStartedTime: Long? = null
  var updateFinishedTime: Long? = null

  override fun isWorthShowingInAutoPopup(): Boolean {
    return completionItem.worthShowingInAutoPopup
  }

  private var cachedIcon: Icon? = null
  /**
   * The cached icon is only filled in by the expensive renderer, so the model icon appears here
   * only after that renderer has run at least once.
   */
  override fun renderElement(presentation: LookupElementPresentation) {
    super.renderElement(presentation)

    cachedIcon?.let { presentation.icon = it }

    displayName?.let {

      // Existing tail fragments are cleared before re-rendering from the model, so the tail is not
      // appended twice.
      if (presentation.tailFragments.isNotEmpty()) {
        presentation.clearTail()
      }
      renderCompletionItemByModel(it, presentation)
    }
  }

  /**
   * The first expensive render converts the model icon and caches it in cachedIcon; later renders
   * of this item reuse the cached icon.
   */
  override fun getExpensiveRenderer(): LookupElementRenderer<out LookupElement> {
    return object : LookupElementRenderer<RdLookupItemBase>() {
      override fun renderElement(element: RdLookupItemBase, presentation: LookupElementPresentation) {
        this@RiderPatchEngineProtocolItem.renderElement(presentation)

        displayName?.let {
          if (presentation.tailFragments.isNotEmpty()) {
            presentation.clearTail()
          }
          renderCompletionItemByModel(it, presentation)
        }

        element.completionItem.icon?.let {
          if (cachedIcon == null) {
            cachedIcon = fromModel(it)
            presentation.setIcon(cachedIcon)
          }
        }


      }
    }
  }

  /**
   * Dispatches by caret count: exactly one caret takes the single-caret path and several take the
   * multi-caret path. With zero carets, nothing is inserted.
   */
  override fun handleInsert(context: InsertionContext) {
    if (logger.isTraceEnabled) {
      logger.trace("Handle completion item insert :: sessionId=" + sessionId)
    }

    val riderPatchEngine = FrontendPatchEngineHost.getInstance(session.appSession).engine

    // Insertion records its own patch session, so it must not start while another patch is active.
    assert(!riderPatchEngine.hasActivePatch)


    val sessionWithLifetime = context.project.getFrontendProjectSession()
    val appSessionWithLifetime = sessionWithLifetime.appSession

    // The undo reset token is taken before any edit and travels with the request to the backend.
    val token = createResetUndoHistoryToken(context.editor)

    val completionItemData = ItemCompletionData(completionItem, context.completionChar)

    if (context.editor!!.getCaretModel().allCarets.size == 1) {
      handleSingleCaretInsert(
        context,
        riderPatchEngine,
        appSessionWithLifetime, completionItemData, token
      )
    } else if (context.editor!!.getCaretModel().allCarets.size > 1) {
      handleMultiCaretInsert(
        context,
        riderPatchEngine,
        appSessionWithLifetime, completionItemData, token
      )
    }
  }

  /**
   * Without the backend, the text is only inserted locally. Otherwise the local insertion runs
   * inside an accumulating session's change scope, so the edit becomes a patch (completedAction).
   * That patch is sent with the completion data as a RiderItemCompletionRequest.
   */
  private fun handleSingleCaretInsert(
    context: InsertionContext,
    engine: RdPatchEngine,
    appSessionWithLifetime: ClientAppSession,
    completionItemData: ItemCompletionData,
    resetUndoHistoryToken: ResetUndoHistoryToken
  ) {

    if (!isBackendInvolved) {
      insertCompletion(context)
      return
    }

    val patchEngine1 = engine as PatchEngine
    val actionId = "RiderPatchEngineProtocolItem::handleInsert"
    patchEngine1.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and  sending the same patch multiple times")
    // Records whether a session was already open, so the cleanup below only closes sessions this
    // method left behind.
    val hasPreviousSession = patchEngine1.hasActivePatch

    val completedAction = try {
      val sessionToken = patchEngine1.openAccumulatingSession(false, actionId)

      sessionToken.use {
        val recordLogger = Logger.getInstance(MethodHandles.lookup().lookupClass())
        // An exception during insertion is logged and not rethrown, so the patch is still built
        // from whatever was changed.
        kotlin.runCatching {
          with(sessionToken.session.changeScope) {
            insertCompletion(context)
          }
        }.getOrLogException(recordLogger)

        sessionToken.session.buildPatchAndClear()
      }
    } finally {
      // If no session existed before and one is still open, every open session is closed, so later
      // edits are not recorded into this patch.
      if (!hasPreviousSession && patchEngine1.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
        // forcibly close all remaining sessions
        while (patchEngine1.hasActivePatch) {
          patchEngine1.closeCurrentSession("Wrong dispose ordering: $actionId")
        }
      }
    }



    val item = RiderItemCompletionRequest(
      appSessionWithLifetime,
      context.editor.getTextControlId()!!,
      completionItemData,
      sessionId, completedAction, resetUndoHistoryToken
    )

    // The lookup phase is reset before the request is submitted.
    CompletionServiceImpl.setCompletionPhase(CompletionPhase.NoCompletion)

    FrontendAsyncRequestExecutor.getInstance(appSessionWithLifetime).submitRequest(item)

    // The continuation is set only when the current action has a continuation holder.
    val holder = getActionContinuationHolder()
    holder?.setContinuation(RiderPatchEngineProtocolItemHandleSingleCaretInsertClosure(item))
  }

  /**
   * All carets share one pass. The prefix range before each caret is computed, the caret state is
   * captured against the current document version, and a zero-length marker is placed at the end
   * of each range, all before any edit. After that, replacement and patch recording follow the
   * same pattern as the single-caret path.
   */
  private fun handleMultiCaretInsert(
    context: InsertionContext,
    engine: RdPatchEngine,
    appSessionWithLifetime: ClientAppSession,
    completionItemData: ItemCompletionData,
    resetUndoHistoryToken: ResetUndoHistoryToken
  ) {
    val completionSupport = RiderPatchEngineProtocolProvider.getInstance()

    val synchronizer = (context.editor.getEditorSynchronizer()!! as PatchEngineEditorSynchronizer)


    val modelCaretState =
      createModelCaretState(context.editor.getCaretModel(), synchronizer.documentSynchronizer.version as RdDocumentVersion)

    val completionRanges =
      context.editor.getCaretModel().allCarets.map {
        // Prefix example: with the caret at offset 10 and prefix "fo", the range is 8..10.
        val prefix = completionSupport.calculateCompletionPrefix(context.document, it.offset, context.editor.getPsiFile()!!)
        Pair(RdPrefixRange(it.offset - prefix.length, it.offset), it)
      }
    // The markers are greedy to the right, so their end extends over text inserted at their
    // position; carets are later moved to these ends.
    val caretRangeMarkersGreedyToRight = completionRanges.map {
      context.document.createRangeMarker(
        it.first.endOffset,
        it.first.endOffset
      ).also { it.isGreedyToRight = true }
    }

    // In the local-only path the markers are disposed inside replaceCompletionRanges.
    if (!isBackendInvolved) {
      replaceCompletionRanges(context, completionRanges, caretRangeMarkersGreedyToRight)

      return
    }


    val patchEngine1 = engine as PatchEngine
    val actionId = "RiderPatchEngineProtocolItem::handleMultiCaretInsert"
    patchEngine1.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and  sending the same patch multiple times")
    val hasPreviousSession = patchEngine1.hasActivePatch

    val completedAction = try {
      val sessionToken = patchEngine1.openAccumulatingSession(false, actionId)

      sessionToken.use {
        val recordLogger = Logger.getInstance(MethodHandles.lookup().lookupClass())
        kotlin.runCatching {
          with(sessionToken.session.changeScope) {
            replaceCompletionRanges(context, completionRanges, caretRangeMarkersGreedyToRight)
          }
        }.getOrLogException(recordLogger)

        sessionToken.session.buildPatchAndClear()
      }
    } finally {
      if (!hasPreviousSession && patchEngine1.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
        // forcibly close all remaining sessions
        while (patchEngine1.hasActivePatch) {
          patchEngine1.closeCurrentSession("Wrong dispose ordering: $actionId")
        }
      }
    }


    val item = RiderMultiCaretItemCompletionRequest(
      appSessionWithLifetime,
      completionItemData,
      context.editor.getTextControlId()!!,
      sessionId,
      modelCaretState,
      completionRanges.map { it.first },
      completedAction,
      resetUndoHistoryToken
    )

    FrontendAsyncRequestExecutor.getInstance(appSessionWithLifetime).submitRequest(item)
    val holder = getActionContinuationHolder()
    holder?.setContinuation(RiderPatchEngineProtocolItemHandleMultiCaretInsertClosure(item))
  }

  /**
   * The completion text is applied in its own write command, named for completion and given a
   * fresh group id. A completion char that is not one of the lookup's special chars is then typed
   * through the editor's typed handler under a write action.
   */
  private fun insertCompletion(context: InsertionContext) {
    WriteCommandAction.writeCommandAction(session.project)
      .withName(FrontendBundle.message("complete.command"))
      .withGroupId(createGroupId())
      .run<Throwable> {
        applyCompletionText(context, this)
      }

    if (!LookupEvent.isSpecialCompletionChar(context.completionChar)) {
      ApplicationManager.getApplication().runWriteAction {
        dispatchTypedChar(context)
      }
    }
  }


  /**
   * Returns the length of the common leading part of the two strings. For "fooX" and "fooBar", the
   * first mismatch is at index 3, so it returns 3; for "foo" and "fooBar", no mismatch is found
   * and it returns 3, the shorter length.
   */
  fun getNumberOfMatchingCharacters(presentString: String, lookupString: String): Int {
    val len = Math.min(presentString.length, lookupString.length)

    for (i in 0..<len) {
      if (presentString[i] != lookupString[i]) return i
    }

    return len
  }

  /**
   * The markers are disposed in finally, so they are released even when the write command throws.
   */
  private fun replaceCompletionRanges(
    context: InsertionContext,
    completionRanges: List<Pair<RdPrefixRange, Caret>>,
    caretRangeMarkersGreedyToRight: List<RangeMarker>
  ) {

    try {
      WriteCommandAction.writeCommandAction(session.project)
        .run<Throwable> {
          replaceRanges(completionRanges, context, this@RiderPatchEngineProtocolItem, caretRangeMarkersGreedyToRight)
        }
    } finally {
      caretRangeMarkersGreedyToRight.forEach { it.dispose() }
    }

  }


  /**
   * Despite its name, this returns a document offset: the position where the identifier prefix
   * before the primary caret starts. It throws when the editor has no PSI file.
   */
  private fun getPrefixLength(editor: Editor): Int {
    val psiFile = editor.getPsiFile()
      ?: error("cannot get psi file when completing item $displayName")


    val caretOffset =  editor.caretModel.primaryCaret.offset
    val document = editor.document
    val prefix: String = CompletionUtil.findIdentifierPrefix(
      document,
      caretOffset,
      ClientCompletionSupport.getInstance().getIdentifierPart(psiFile, caretOffset, document, caretOffset),
      ClientCompletionSupport.getInstance().getIdentifierStart(psiFile, caretOffset, document, caretOffset)
    )
    // Example: caret at 20 with prefix "ab" gives 18.
    return caretOffset - prefix.length
  }

  /**
   * Only the differing part is replaced: text from the prefix start to endOffset is compared with
   * the lookup string, and the text after their common part is deleted.
   */
  private fun applyCompletionText(
    context: InsertionContext,
    selectedRdItem: RiderPatchEngineProtocolItem
  ) {

    val caret = context.editor.caretModel.primaryCaret
    var prefixLength = selectedRdItem.getPrefixLength(context.editor)
    var endOffset: Int
    // With the replace char, the edit extends to the identifier's end offset from the offset map;
    // otherwise it ends at the selection end or at the caret.
    endOffset = if (context.completionChar == Lookup.REPLACE_SELECT_CHAR) {
      context.offsetMap.getOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET)
    } else {
      if (caret.hasSelection()) context.selectionEndOffset else caret.offset
    }
    val toComplete = caret.editor.document.getText(TextRange(prefixLength, endOffset))

    val numberOfMatchingCharacters = selectedRdItem.getNumberOfMatchingCharacters(toComplete, selectedRdItem.lookupString)
    // For typed "fooX", matching stops at 3, so only "X" (prefix start + 3 up to endOffset) is
    // deleted.
    if (numberOfMatchingCharacters != toComplete.length) {
      caret.editor.document.deleteString(prefixLength + numberOfMatchingCharacters, endOffset)
    }
    if (numberOfMatchingCharacters != selectedRdItem.lookupString.length) {
      // Only the unmatched tail of the lookup string is inserted, after the matched part. For typed
      // "fooX" and lookup string "fooBar", "Bar" is inserted after "foo", giving "fooBar".
      caret.moveToOffset(prefixLength + numberOfMatchingCharacters)
      EditorModificationUtil.insertStringAtCaret(context.editor, selectedRdItem.lookupString.substring ( numberOfMatchingCharacters), true, true)
    }
  }

  /**
   * Runs the editor's current typed handler with the completion char in the data context of the
   * editor component.
   */
  private fun dispatchTypedChar(context: InsertionContext) {
    val dataContext = DataManager.getInstance().getDataContext(context.editor.contentComponent)

    TypedAction.getInstance().getHandler().execute(context.editor, context.completionChar, dataContext)
  }

  /**
   * Each caret's prefix is measured from the caret's current offset, because earlier replacements
   * in the same document can shift the offsets of later carets. Each prefix is replaced with the
   * item's shortText.
   */
  private fun replaceRanges(
    completionRanges: List<Pair<RdPrefixRange, Caret>>,
    context: InsertionContext,
    selectedRdItem: RiderPatchEngineProtocolItem,
    caretRangeMarkersGreedyToRight: List<RangeMarker>
  ) {
    completionRanges.forEachIndexed { index, pair ->
      val length = pair.first.endOffset - pair.first.startOffset
      val caret = pair.second
      context.document.replaceString(
        caret.offset - length,
        caret.offset,
        selectedRdItem.completionItem.shortText
      )
      // Moving the caret to its marker's end places it after the inserted text.
      caret.moveToOffset(caretRangeMarkersGreedyToRight[index].endOffset)
    }
  }


}
