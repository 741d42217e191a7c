/*
 * Watches caret, selection and document events in a project's editors and decides whether a
 * running completion session is kept, terminated, or replaced by a new preemptive session. The
 * listeners are installed once on the UI thread when the service is created, and only if
 * typing-session preemptiveness is enabled. Caret moves go to handleCaretChange, which filters by
 * project and client, asks the per-language CompletionSessionStrategy extensions and otherwise
 * falls back to a letter-or-digit rule. terminateCompletionSessionIfNeeded compares the caret with
 * a hide offset, which is the caret offset minus the length of the current session prefix. Each
 * text control bound in the frontend also gets a per-session document listener through
 * adviceTerminateIfNoResults.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.PowerSaveMode
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.SlowOperations
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.completion.isCompletionSessionExecuting
import com.jetbrains.rd.ide.model.CompletionTuple
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdclient.document.getCharAt
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rdclient.util.idea.LifetimedProjectComponent
import com.jetbrains.rdclient.util.idea.getLanguage
import com.jetbrains.rider.editors.getPsiFile
import com.jetbrains.rider.editors.startOffset

/**
 * The service itself is the parent disposable for every multicaster listener and for the message
 * bus connection, so they all go away with it.
 */
@Service(Service.Level.PROJECT)
class CompletionSessionHeuristics(project: Project) : LifetimedProjectComponent(project) {


    companion object {
        internal val logger = logger<CompletionSessionHeuristics>()

        init {
            // Runs once when the companion is first loaded, not once per project, and changes a
            // static setting that every completion autopopup shares.
            CompletionProgressIndicator.setAutopopupTriggerTime(10)
        }

        private fun installListeners(heuristics: CompletionSessionHeuristics, project: Project) {
            // Returning here means none of the selection, caret, document or action listeners are
            // registered for this project.
            if (!isTypingSessionCompletionPreemptivenessEnabled()) return

            val multicaster = EditorFactory.getInstance().eventMulticaster
            val selectionListener = CompletionSessionHeuristicsSelectionListenerClosure1x1(heuristics)
            val caretListener = object: CaretListener {
                override fun caretPositionChanged(e: CaretEvent) {
                    application.assertIsDispatchThread()
                    // The new and old logical positions are turned into offsets, and
                    // handleCaretChange uses their difference to spot a single typed character.
                    heuristics.handleCaretChange(e.editor, e.caret!!.offset, e.editor.logicalPositionToOffset(e.newPosition), e.editor.logicalPositionToOffset(e.oldPosition))
                }

                override fun caretAdded(e: CaretEvent) {
                    scheduleOnCaretEvent(e)
                }

                override fun caretRemoved(e: CaretEvent) {
                    scheduleOnCaretEvent(e)
                }

                // Adding or removing a caret goes straight to PreemptiveCompletionHost, without
                // the PowerSaveMode check that tryScheduleCompletion makes.
                private fun scheduleOnCaretEvent(e: CaretEvent)  {
                    val host = PreemptiveCompletionHost.getInstance(project)
                    host.tryScheduleCompletion(e.editor, "onAddRemove caret event")
                }
            }


            val documentListener: DocumentListener = CompletionSessionHeuristicsDocumentListenerClosure1x1(project, heuristics)

            multicaster.addSelectionListener(selectionListener, heuristics)
            multicaster.addCaretListener(caretListener, heuristics)
            multicaster.addDocumentListener(documentListener, heuristics)

            // This connection is also parented to the service, so the typing listener lives only
            // as long as the service does.
            project.messageBus.connect(heuristics).subscribe(AnActionListener.TOPIC, MyEditorTypingListener())
        }

        /**
         * Runs for each value the completion session property takes. A null tuple or a null inner
         * session adds nothing, and the listener's disposable is nested in that session's
         * lifetime, so it is removed when the session ends.
         */
        private fun onCompletionSessionViewed(editor: Editor, heuristics: CompletionSessionHeuristics, model: TextControlModel, completionSessionLifetime: Lifetime, session: CompletionTuple?) {
            session?.session?.let {
                if (logger.isTraceEnabled) logger.trace("ReleaseChangesIfNotUsedStrategy: viewing new completion session: ${session.session.hashCode()}")
                // The sequential lifetimes are rooted in the session lifetime, so any nested
                // execution the listener starts cannot outlive the session.
                val localExecutionLifetime = SequentialLifetimes(completionSessionLifetime)
                val sessionListener: DocumentListener = CompletionSessionHeuristicsAdviceTerminateIfNoResultsTypingWithinSessionListenerClosure1x1(completionSessionLifetime, editor, localExecutionLifetime, heuristics, model, it)

                editor.document.addDocumentListener(sessionListener, completionSessionLifetime.createNestedDisposable())
            }
        }

        fun getInstance(project: Project) = project.service<CompletionSessionHeuristics>()
        /**
         * Returns null instead of creating the service, which lets the text-control listener skip
         * projects that do not have it.
         */
        fun tryGetInstance(project: Project) = project.serviceOrNull<CompletionSessionHeuristics>()
    }

    init {
        // Installation runs at once if the constructor is already on the UI thread and is posted
        // to it otherwise.
        UIUtil.invokeLaterIfNeeded { installListeners(this, project) }
    }

    protected fun adviceTerminateIfNoResults(textControlLifetime: Lifetime, editor: Editor) {
        val model = getTextControlModel(editor) ?: return
        // view calls the callback for the current session and for each later one, and ends each
        // value's lifetime when the value changes or the text control goes away.
        model.completionModel.completionSession.view(textControlLifetime) { lt, completionSession ->
            onCompletionSessionViewed(editor, this, model, lt, completionSession)
        }
    }

    /**
     * Returns true to start a new session and false to keep the current one. The first strategy
     * that gives a non-null answer wins. A strategy that throws is logged and the next one is
     * asked, and without a text control model the default rule decides.
     */
    internal fun shouldRescheduleCompletion(editor: Editor, psiFile: PsiFile, character: Char?, offset: Int): Boolean {
        if (shouldSaveWhenActiveSession(editor, offset)) {
            return false
        }

        // A PSI file with no document keeps the session.
        val document = psiFile.viewProvider.document ?: return false

        val model = getTextControlModel(editor)

        model?.let { model ->
            val completionHost = PreemptiveCompletionHost.getInstance(project) as FrontendCompletionHost

            val completionPrefix = completionHost.getCompletionPrefix(offset, document, psiFile, getCurrentOffsetSafe(model))

            CompletionSessionStrategy.extensions.allForLanguage(psiFile.language).forEach {
                try {
                    val scheduleCompletion = it.shouldRescheduleCompletion(completionPrefix, psiFile, character, offset)
                    if (null != scheduleCompletion) return scheduleCompletion
                } catch (e: Throwable) {
                    rethrowControlFlowException(e)
                    logger.error("Error while calling shouldRescheduleCompletion API for '${it::class.java.name}' for char '$character' for offset '$offset'", e)
                }
            }
        }

        // Default strategy:
        // Reuse the current completion session in case character is a letter
        // (including cyrillic, greek, etc.) or a digit.
        // Close the current session in other cases.
        return shouldRescheduleDefaultStrategy(character)
    }

    fun shouldRescheduleDefaultStrategy(character: Char?): Boolean {
        // Example: 'a' or '7' gives false and the session is kept; '.' or a null character gives
        // true and a new session is scheduled.
        return character == null || !character.isLetterOrDigit()
    }

    /**
     * Example: caret 15 and prefix "foo" give hide offset 12. An offset of 11 terminates, 12
     * terminates only if some strategy terminates on an empty prefix, and 13 goes on to the
     * prefix-start check.
     */
    fun terminateCompletionSessionIfNeeded(editor: Editor, currentOffset: Int, language: Language?, event: DocumentEvent? = null) {
        val terminateOnEmptyPrefix = anyStrategyTerminatesOnEmptyPrefix(language)
        val removeFullPrefix = shouldTerminateOnRemove(event)
        val completionHost = FrontendCompletionHost.getInstanceOrNull(project) ?: return

        // With no model or no valid caret offset there is no hide offset, and nothing is
        // terminated.
        getHideOffset(editor)?.let { hideOffset ->
            if (currentOffset < hideOffset
                || removeFullPrefix
                || (terminateOnEmptyPrefix && currentOffset == hideOffset)) {
                completionHost.terminateCurrentCompletion(editor, "Modification offset [$currentOffset] < hideOffset [$hideOffset]")
                return
            }

            // The caret is still within the identifier the session began on, so the session stays.
            if (matchesSessionPrefixOffset(editor, completionHost)) {
                return
            }

            completionHost.terminateCurrentCompletion(editor, "Caret is moved outside identifier")
        }
    }

    /**
     * Returns true, which keeps the session, whenever the model, session, parameters or PSI file
     * is missing. Example: parameters offset 20 with prefix "ab" gives 18; a start offset of 21
     * with a prefix range of length 3 also gives 18, so they match.
     */
    private fun matchesSessionPrefixOffset (editor: Editor, completionHost: FrontendCompletionHost): Boolean {
        val model = getTextControlModel(editor) ?: return true
        val session = model.completionModel.completionSession.value ?: return true
        val parameters = session.parameters ?: return true
        val psiFile = editor.getPsiFile() ?: return true
        val document = editor.document

        val currentSessionStartOffset = editor.startOffset
        val completionPrefixRange = completionHost.getCompletionPrefix(currentSessionStartOffset, document, psiFile, getCurrentOffsetSafe(model), editor)
        val completionSessionPrefixStartOffset = parameters.offset - (parameters.prefix?.length ?: 0)

        return currentSessionStartOffset - completionPrefixRange.length == completionSessionPrefixStartOffset
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected fun shouldTerminateOnRemove(event: DocumentEvent?): Boolean {
        if(event == null) return false
        else {
            // Only a change that inserts nothing and deletes exactly one line break counts; longer
            // deletions do not.
            return event.newFragment.toString() == "" && event.oldFragment.toString() == "\n"
        }
    }

    /**
     * Returns true as soon as one strategy asks for it. A null language or an empty strategy list
     * gives false, and a strategy that throws is logged and skipped.
     */
    private fun anyStrategyTerminatesOnEmptyPrefix (language: Language?) : Boolean{
        if (language != null) {
            val strategies = CompletionSessionStrategy.extensions.allForLanguage(language)
            if (strategies.isNotEmpty()) {
                strategies.forEach {
                    try {
                        if (it.shouldTerminateOnEmptyPrefix()) return true
                    }
                    catch (e: Throwable) {
                        rethrowControlFlowException(e)
                        logger.error("Error while calling shouldTerminateOnEmptyPrefix API for '${it::class.java.name}'", e)
                    }
                }
            }
        }
        return false
    }

    private fun getHideOffset(editor: Editor): Int? {
        val model = getTextControlModel(editor) ?: return null

        val offset = getCurrentOffsetSafe(model)
        // A negative offset means there is no usable caret position, so no hide offset is given.
        if (offset < 0) return null

        // When there is no prefix, the hide offset equals the caret offset.
        val completionPrefix = getCurrentSessionPrefix(model) ?: ""
        return offset - completionPrefix.length
    }

    /**
     * Called when an editor's caret is moved: decides whether the current completion session
     * is kept or a new one is scheduled.
     */
    internal fun handleCaretChange(editor: Editor, offset: Int, newPosition: Int, oldPosition: Int) {
        // Only events from this project's editors whose text control belongs to the current client
        // are handled.
        if (editor.project != project) return
        val ownedByThisClient = editor.getTextControlId()?.clientId == ClientId.current.value
        if (!ownedByThisClient) return

        // use is inline, so the return inside the lambda leaves handleCaretChange when the
        // document has no PSI file.
        val psiFile = SlowOperations.knownIssue("RIDER-119889").use {
            PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
        }

        // With preemptive completion off, a caret move can only end a session, measured at the
        // caret model's offset.
        if (!ClientCompletionSupport.getInstance().preemptiveCompletionEnabled(psiFile, offset)) {
            terminateCompletionSessionIfNeeded(editor, editor.caretModel.offset, editor.getLanguage())
            return
        }

        //this is an heuristic to detect text typing
        val typedChar = if ((newPosition - oldPosition) == 1) editor.document.getCharAt(oldPosition) else null

        // Example: old 10 and new 11 take the character at 10; a jump of 0 or of 2 or more leaves
        // it null, and that later leads to scheduling.
        if (logger.isTraceEnabled) logger.trace("Viewing new caret change. Typed Char is '$typedChar'")

        if (shouldSaveWhenActiveSession(editor, offset)) {
            if (logger.isTraceEnabled) logger.trace("Caret $offset was moved within the active frontend completion. Don't interrupt the session...")
            return
        }

        // A null character skips this check, so a non-typing move reaches the scheduling call
        // unless the active session was kept above.
        if (typedChar != null &&
            !shouldRescheduleCompletion(editor, psiFile, typedChar, offset)) {
            logger.trace("Caret was moved due to the simple letter typing. Don't interrupt the session...")
            return
        }

        tryScheduleCompletion(editor, "New completion session is coming for offset $offset and char $typedChar.")
    }

    internal fun tryScheduleCompletion(editor: Editor, reason: String) {
        // In power save mode nothing is scheduled, and the current session is left as it is.
        if (PowerSaveMode.isEnabled()) {
            logger.debug("skipping preemptive completion session, cause PowerSave mode is on")
            return
        }
        PreemptiveCompletionHost.getInstance(project).tryScheduleCompletion(editor, reason)
    }

    private fun isSaveAllowedByStrategies(editor: Editor, offset: Int): Boolean {
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
        // Every strategy must agree, and an empty list agrees; a document without a PSI file gives
        // false.
        return CompletionSessionStrategy.extensions.allForLanguage(psiFile.language).all {
            it.shouldSaveWhenActiveSession(editor, psiFile, offset)
        }
    }

    internal fun shouldSaveWhenActiveSession(editor: Editor, offset: Int): Boolean {
        // Besides the strategies' consent, either a frontend session is executing, or a platform
        // completion is running whose lookup starts at or before the offset.
        return isSaveAllowedByStrategies(editor, offset) &&
            (editor.isCompletionSessionExecuting() ||
                    (CompletionServiceImpl.completionService.currentCompletion != null &&
                            isLookupStartBefore(offset)))
    }

    private fun isLookupStartBefore(offset: Int): Boolean {
        // check that current caret is after the start of the lookup
        val completionProgressIndicator = CompletionServiceImpl.currentCompletionProgressIndicator ?: return false
        val impl = completionProgressIndicator.lookup
        // A negative original start means the lookup has no position yet, so the offset is not
        // treated as being inside it.
        if (impl.lookupOriginalStart < 0) return false

        val editor = impl.editor
        // Prefers the hide offset of the lookup's editor and falls back to lookupStart only when
        // there is no hide offset.
        return (getHideOffset(editor) ?: impl.lookupStart) <= offset
    }

    //region MyTextControlListener
    class MyTextControlListener : FrontendTextControlHostListener {
        /**
         * Editors without a project, or projects without this service, get no termination advice.
         */
        override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
            val project = editor.project ?: return
            val heuristics = tryGetInstance(project) ?: return
            heuristics.adviceTerminateIfNoResults(lifetime, editor)
        }
    }

    //endregion
}
