/*
 * Feeds completion items computed by a backend over a protocol model into the IDE's completion
 * lookup. When a completion process starts, the contributor listener calls ensureSessionExists.
 * That method registers a SessionInfo for the process in lookupSessions and may start or hold a
 * backend completion session. Separately, the text control host listener watches each editor's
 * completion session property and publishes received Light and Full items into the per-client
 * CompletionSessionHolder. addCompletions finds the SessionInfo of the current process, fetches
 * Light and then Full items, updates lookup focus and adds the items through a result set with its
 * own matcher and weigher chain. ensureSessionExists must have registered the process first;
 * otherwise addCompletions adds nothing.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.completion.CompletionContributorListener
import com.intellij.codeInsight.completion.CompletionInitializationContextImpl
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionService
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.WeighingContext
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.session
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.intellij.util.application
import com.intellij.util.ProcessingContext
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.CompletionItemsData
import com.jetbrains.rd.ide.model.CompletionPatchEngineParameters
import com.jetbrains.rd.ide.model.CompletionSession
import com.jetbrains.rd.ide.model.CompletionSessionId
import com.jetbrains.rd.ide.model.CompletionSessionKind
import com.jetbrains.rd.ide.model.CompletionTriggerParameters
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdEvaluationMode
import com.jetbrains.rd.ide.model.getRiderPatchEngineCompletionModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.adviseOn
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.protocol.getBackgroundScheduler
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.util.idea.getLanguage
import com.jetbrains.rider.completion.ClientCompletionSupport
import com.jetbrains.rider.completion.FrontendAutoPopupHost
import com.jetbrains.rider.completion.matchWithPrefix
import com.jetbrains.rider.completion.toCompletionMode
import com.jetbrains.rider.completion.patchEngine.requests.RiderCompletionHoldingRequest
import com.jetbrains.rider.completion.patchEngine.requests.RiderCompletionTriggeringRequest
import com.jetbrains.rider.completion.patchEngine.requests.RiderSessionAvailabilityRequest
import com.jetbrains.rider.editorActions.RiderPatchEngineProtocolItem
import com.jetbrains.rider.editors.getPsiFile
import com.jetbrains.rider.editors.startOffset

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Obtained through application.service() in getInstance, so one instance and all of its mutable
 * fields are shared by every client, editor and lookup; it is open so that subclasses can replace
 * createCompletionConsumer.
 */
open class RiderPatchEngineProtocolProvider(val scope: CoroutineScope) : CompletionProvider<CompletionParameters>() {
    /**
     * Keyed by the completion indicator, which is also the CompletionProcessEx that
     * findSessionInfo gets from CompletionService; each entry is added with addUnique bound to its
     * session lifetime.
     */
    private val lookupSessions = ConcurrentHashMap<CompletionProcessEx, SessionInfo>()

    /**
     * Set when triggerCustomCompletion sends a request; while it equals the requested type, later
     * triggers are skipped, and it is reset to null when a lookup session ends.
     */
    private var openedLookupType: CompletionType? = null
    /**
     * Compared with the editor's current synchronizer version in triggerCustomCompletion; on a
     * mismatch customHost and customPrefix are dropped before building the request.
     */
    var customHostDocumentVersion: RdAbstractEditorVersion? = null
    /**
     * A non-null value makes the triggered session kind CustomHost instead of Synchronous, and it
     * makes isPreemptiveCompletionAllowed return true without checking the model.
     */
    var customHost: String? = null
    var customPrefix: String? = null

    companion object Companion {
        val logger = Logger.getInstance(RiderPatchEngineProtocolProvider::class.java)
        /**
         * The presence of this value on a lookup marks it as already bound to a session id, so the
         * id counter advances and the availability request is sent only once per lookup.
         */
        val lookupSessionIdKey = Key<Int>("protocol.session.id")
        fun getInstance(): RiderPatchEngineProtocolProvider = application.service()
    }

    private fun isCompletionEnabled(): Boolean {
        return isPatchEngineEnabled() && isPreemptiveCompletionEnabled()
    }

    /**
     * The lookup's current pattern wins only when mayTrustLookup is true and that pattern contains
     * a space, e.g. "new Li". Otherwise, e.g. for "Li", the prefix is scanned back from offset in
     * the document using ClientCompletionSupport's identifier part and start rules.
     */
    fun calculateCompletionPrefix(
        document: Document,
        offset: Int,
        psiFile: PsiFile,
        editor: Editor? = null,
        mayTrustLookup: Boolean = true
    ): String {
        // with() only scopes the block; its value is the if-expression, so null means the lookup
        // pattern is not used.
        val lookupPrefix = with(mayTrustLookup) {
            if (mayTrustLookup) {
                getLookupPatternWithSpace(editor)
            } else {
                null
            }
        }
        return lookupPrefix ?: CompletionUtil.findIdentifierPrefix(
            document,
            offset,
            ClientCompletionSupport.getInstance().getIdentifierPart(psiFile, offset, document, offset),
            ClientCompletionSupport.getInstance().getIdentifierStart(psiFile, offset, document, offset)
        )
    }

    /**
     * Runs on the completion thread once ensureSessionExists has registered the current process;
     * both passes write into the same consumer, so Light and Full items end up in one list.
     */
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
        if (!isCompletionEnabled()) return
        logger.trace { "Start contributor :: editor=${parameters.editor}" }

        val psiFile = parameters.editor.getPsiFile() ?: error("Can't get psi file for ${parameters.editor}")
        val offset = parameters.editor.startOffset
        val document = parameters.editor.document
        // isAutoPopup is passed as mayTrustLookup, so only auto-popup completion can take a
        // space-containing lookup pattern as the prefix.
        val prefix = calculateCompletionPrefix(
            document,
            offset,
            psiFile,
            parameters.editor,
            parameters.isAutoPopup
        )

        logger.trace { "Prefix is calculated :: offset=$offset, prefix=$prefix" }

        // Do not calculate completions, if prefix starts with digit
        if (parameters.editor.getLanguage()?.id == "C#" && prefix.isNotEmpty() && prefix[0].isDigit()) {
            return
        }

        val textControlModel = parameters.editor.getTextControlModel()
        if (textControlModel == null) {
            return
        }

        // Null here means there is no current completion process, or ensureSessionExists returned
        // before registering it, for example because the editor had no text control id.
        val sessionInfo = findSessionInfo(textControlModel)
        if (sessionInfo == null) {
            return
        }

        val consumer = createCompletionConsumer(result, prefix)

        // Light must come before Full; each call blocks until its data arrives and adds its items
        // at once, while the lightFullPriority weigher still sorts Light items ahead of Full ones.
        fetchAndAddCompletions(RdEvaluationMode.Light, parameters, offset, prefix, sessionInfo, consumer)
        fetchAndAddCompletions(RdEvaluationMode.Full, parameters, offset, prefix, sessionInfo, consumer)

        logger.trace { "End contributor :: editor=${parameters.editor}" }
    }

    private fun findSessionInfo(textControlModel: TextControlModel): SessionInfo? {
        // A current completion of another type, or none at all, returns null without logging; only
        // a known process that has no registered session is logged as a warning.
        val currentCompletion = CompletionService.getCompletionService().currentCompletion as? CompletionProcessEx
            ?: return null
        val sessionInfo = lookupSessions[currentCompletion]
        if (sessionInfo != null) {
            return sessionInfo
        }
        logger.warn("Can't find lookup session :: textControlModel=$textControlModel")
        return null
    }

    private fun fetchAndAddCompletions(
        evaluationMode: RdEvaluationMode,
        parameters: CompletionParameters,
        offset: Int,
        prefix: String,
        sessionInfo: SessionInfo,
        consumer: CompletionResultSet
    ) {
        val completionType = parameters.completionType
        // isSelectionDisjoint comes from the caret count when the session was created (more than
        // one caret), not from the caret count at this call.
        val parametersModel = CompletionPatchEngineParameters(
            offset,
            toCompletionMode(completionType),
            evaluationMode,
            parameters.isAutoPopup,
            sessionInfo.isSelectionDisjoint,
            null,
            null
        )

        // Blocks the calling thread for the duration of the backend call, which is bound to the
        // session lifetime, so ending the lookup or the text control ends the wait as well.
        val (items, lookupFocus) = fetchBackendData(
            sessionInfo.lifetime,
            parametersModel,
            sessionInfo.lookupSessionId,
            sessionInfo.appSession
        )

        if (logger.isTraceEnabled) {
            // Used only for the trace line: the session id is read from the first item when it is
            // a prioritized protocol item, and at most nine lookup strings are joined.
            val dataItem = (items.firstOrNull() as? PrioritizedLookupElement<*>)?.delegate
                    as? RiderPatchEngineProtocolItem
            logger.trace(
                "Dump items :: " +
                        "completionSessionId=${dataItem?.sessionId}, " +
                        "items=[${items.joinToString(limit = 9) { it.lookupString }}]"
            )
        }

        // Focus is updated before the items are added and even when the list is empty, because the
        // backend's focus behaviour can change without new items.
        updateLookupFocus(parameters.editor, lookupFocus, prefix, parameters.isAutoPopup, evaluationMode)

        if (items.isNotEmpty()) {
            consumer.addAllElements(items)
        }
    }

    /**
     * One per completion process. Its lifetime is a nested child of the intersection of the lookup
     * and text control lifetimes, so terminate() ends only this session and never its parents.
     */
    private class SessionInfo(
        val lookupSessionId: Int,
        val isSelectionDisjoint: Boolean,
        val appSession: ClientAppSession,
        private val lifetimeDef: LifetimeDefinition
    ) {
        val lifetime: Lifetime
            get() = lifetimeDef.lifetime

        fun terminate() {
            lifetimeDef.terminate()
        }
    }

    @Suppress("UsagesOfObsoleteApi")
    private fun fetchBackendData(
        lifetime: Lifetime,
        parametersModel: CompletionPatchEngineParameters,
        lookupSessionId: Int,
        appSession: ClientAppSession
    ): Pair<List<LookupElement>, FocusBehaviour?> {
        val sessionHolder = CompletionSessionHolder.getInstance(appSession)
        // The read-access state of this thread is captured before entering the blocking coroutine
        // and passed along with the lifetime and the fetch closure.
        return runBlockingCancellableWithWriteLockTracking(
            lifetime,
            RiderPatchEngineProtocolProviderFetchBackendDataDataClosure(
                parametersModel,
                sessionHolder,
                lookupSessionId,
                appSession
            )
        )
    }

    /**
     * focusBehaviour is always replaced when non-null, but a new degree is derived only for an
     * auto-popup pass that is not Full. A soft next auto-popup gives SEMI_FOCUSED; otherwise the
     * behaviour is matched with the prefix. Every other case re-applies the lookup's current
     * degree.
     */
    private fun updateLookupFocus(
        editor: Editor,
        lookupFocus: FocusBehaviour?,
        prefix: String,
        isAutopopupCompletion: Boolean,
        evaluationMode: RdEvaluationMode
    ) {
        if (lookupFocus == null) return

        val lookup = LookupManager.getActiveLookup(editor) as? LookupImpl ?: return
        lookup.focusBehaviour = lookupFocus

        // For example, a manual invocation or the Full pass leaves the degree as it is, while a
        // Light auto-popup pass with isNextLookupSoft set yields SEMI_FOCUSED.
        val focusDegree = if (isAutopopupCompletion && evaluationMode != RdEvaluationMode.Full) {
            val state = with(FrontendAutoPopupHost) { editor.autoPopupState }
            if (state?.isNextLookupSoft == true) {
                LookupFocusDegree.SEMI_FOCUSED
            } else {
                lookupFocus.matchWithPrefix(lookup.lookupFocusDegree, prefix)
            }
        } else {
            lookup.lookupFocusDegree
        }

        // The focus is never downgraded once the lookup is FOCUSED. Otherwise the computed degree
        // is applied.
        if (lookup.lookupFocusDegree == LookupFocusDegree.FOCUSED) return

        logger.trace { "Update lookup focus :: focus = $focusDegree, " +
            "focusBehaviour = $lookupFocus, " +
            "prefix = $prefix, " +
            "isAutopopupCompletion = $isAutopopupCompletion" }

        lookup.setLookupFocusDegree(focusDegree)
    }

    private fun <T> runBlockingCancellableWithWriteLockTracking(lifetime: Lifetime, block: suspend CoroutineScope.() -> T): T {
        val readAccessAllowed = application.isReadAccessAllowed
        // runBlockingCancellable ties the wait to the caller's progress indicator, so cancelling
        // the completion process cancels the blocking fetch as well.
        return runBlockingCancellable(
            RiderPatchEngineProtocolProviderRunBlockingCancellableWithWriteLockTrackingClosure(lifetime, block, readAccessAllowed)
        )
    }

    /**
     * The prefix matcher closure receives this provider and the computed prefix. emptySorter drops
     * the default weighers, and each weighAfter anchors on the previous weigher's id. The order is
     * Light before Full, then match degree, backend priority, stats score and the lambda weigher,
     * so renaming an id also requires renaming its anchor.
     */
    protected open fun createCompletionConsumer(initialResultSet: CompletionResultSet, prefix: String): CompletionResultSet {
        val result = initialResultSet
            .withPrefixMatcher(RiderPatchEngineProtocolProviderCreateCompletionConsumerMatcherClosure(prefix, this))
            .withRelevanceSorter(let {
                CompletionSorter
                    .emptySorter()
                    .weigh(createLightFullPriorityWeigher())
                    .weighAfter("lightFullPriority", createMatcherPriorityWeigher())
                    .weighAfter("matcherPriority", createBackendPriorityWeigher())
                    .weighAfter("backendPriority", createStatsPriorityWeigher())
                    .weighAfter("statsPriority", createShorterLambdasWeigher())
            })
        return result
    }

    private fun createLightFullPriorityWeigher() =
        object : LookupElementWeigher("lightFullPriority") {
            override fun weigh(element: LookupElement): Long {
                val mode = element.getPrioritizedElement()?.delegate?.let { (it as RiderPatchEngineProtocolItem).evaluationMode }
                // Weights sort ascending, so Light items (-1) come before Full ones (0); elements
                // without a prioritized wrapper weigh 0, the same as Full items.
                return if (mode == RdEvaluationMode.Light) -1L else 0L
            }
        }

    private fun createMatcherPriorityWeigher() =
        object : LookupElementWeigher("matcherPriority", false, true) {
            override fun weigh(element: LookupElement, context: WeighingContext): Int {
                val item = element.tryGetProtocolItem()
                return if (item == null || item.completionItem == null) {
                    -1
                } else {
                    val matcher = context.itemMatcher(element)
                    // The matcher is cloned with this element's own pattern, so the degree
                    // reflects what the user typed for this item rather than the shared prefix.
                    val itemMatcher = matcher.cloneWithPrefix(context.itemPattern(element))
                    computeMatchDegree(itemMatcher, element)
                }
            }
        }

    private fun createBackendPriorityWeigher(): LookupElementWeigher =
        object : LookupElementWeigher("backendPriority") {
            override fun weigh(element: LookupElement): Long {
                val prioritizedItem = element.getPrioritizedElement()
                // Negating makes a higher backend priority sort first: priority 5 weighs -5 and
                // comes before priority 2 at -2; a missing wrapper weighs 0.
                return -(prioritizedItem?.priority?.toLong() ?: 0L)
            }
        }

    private fun createStatsPriorityWeigher(): LookupElementWeigher =
        object : LookupElementWeigher("statsPriority") {
            override fun weigh(element: LookupElement): Int {
                val prioritizedItem = element.getPrioritizedElement()
                // Negated in the same way as the backend priority, so a stats score of 10 (-10)
                // comes before 3 (-3); items with no score weigh 0.
                val statsScore = prioritizedItem?.delegate?.let { (it as RiderPatchEngineProtocolItem).completionItem?.statsScore }
                    ?: return 0
                return -statsScore
            }
        }

    private fun createShorterLambdasWeigher(): LookupElementWeigher {
        return RiderPatchEngineProtocolProviderShorterLambdasWeigherClosure()
    }

    /**
     * Takes the best degree over all of the element's lookup strings and returns it negated, so a
     * higher degree sorts earlier. A prefix that has a space and is longer than the string, e.g.
     * "new Foo" against "Foo", costs 2 points.
     */
    private fun computeMatchDegree(itemMatcher: PrefixMatcher, element: LookupElement): Int {
        var max = Integer.MIN_VALUE
        for (s in element.allLookupStrings) {
            var matchingDegree = itemMatcher.matchingDegree(s)
            if (itemMatcher.prefix.length > s.length && itemMatcher.prefix.contains(' ')) {
                matchingDegree -= 2
            }
            max = maxOf(max, matchingDegree)
        }
        return -max
    }

    /**
     * Elements without protocol data always match. With an empty prefix, templates and strings
     * starting with '#' are hidden. Otherwise only templates are filtered, by a case-insensitive
     * prefix test: prefix "fo" keeps the template "foreach" and drops "if", while non-template
     * items always pass here.
     */
    internal fun templateItemMatches(element: LookupElement, prefix: String): Boolean {
        val protocolItem = element.getProtocolItem() ?: return true
        val completionItem = protocolItem.completionItem ?: return true
        val isTemplate = completionItem.itemType == CompletionItemType.TemplateItem

        if (prefix.isEmpty() && (element.lookupString.startsWith('#') || isTemplate)) {
            return false
        }

        return !(isTemplate && !element.lookupString.startsWith(prefix, ignoreCase = true))
    }

    /**
     * Called on the EDT before the contributor thread starts, once per completion process,
     * including restarts that reuse the same lookup.
     */
    @RequiresEdt
    private fun ensureSessionExists(indicator: CompletionProgressIndicator, initContext: CompletionInitializationContextImpl) {
        if (!isCompletionEnabled()) return

        val clientId = indicator.lookup.session.clientId
        assertClientIdConsistency(clientId, "RiderPatchEngineProtocolProvider.ensureSessionExists")

        val lookup = indicator.lookup
        val sessionHolder = CompletionSessionHolder.getInstance(lookup.session.appSession)

        // place lookupSessionId only during the creation of new lookup
        if (lookup.getUserData(lookupSessionIdKey) == null) {
            // Only a lookup without a bound id advances the counter. With the counter at 4, a new
            // lookup moves it to 5 and takes id 4; a later pass on the same lookup reads the
            // current counter minus one without advancing it.
            sessionHolder.nextLookupSessionId++
        }
        val sessionId = sessionHolder.nextLookupSessionId - 1

        logger.trace("Start creating completion session :: " +
                "clientId=${clientId.value}, " +
                "lookupSessionId=$sessionId, " +
                "editor=${initContext.editor}, " +
                "isAutopopup=${indicator.isAutopopupCompletion}")

        // Returning before registration means addCompletions later finds no session and adds no
        // items for this process.
        val textControlId = initContext.editor.getTextControlId() ?: run {
            logger.trace { "TextControlId is null during starting completion :: " +
                    "clientId=$clientId, " +
                    "editor=${initContext.editor}" }
            return
        }

        val textControlLifetime = initContext.editor.getEditorSynchronizer()?.textControlLifetime ?: run {
            logger.trace { "TextControlLifetime is null during starting completion :: " +
                    "clientId=$clientId, " +
                    "editor=${initContext.editor}" }
            return
        }

        val appSession = initContext.project.getFrontendProjectSession().appSession
        val requestExecutor = FrontendAsyncRequestExecutor.getInstance(appSession)

        // The session ends as soon as either the lookup or the text control ends, and being nested
        // lets SessionInfo.terminate() end it alone.
        val lifetimeDef = lookup.lifetime.intersect(textControlLifetime).createNested()
        val sessionInfo = SessionInfo(
            sessionId,
            initContext.editor.caretModel.caretCount > 1,
            lookup.session.appSession,
            lifetimeDef
        )
        // The opening block runs only while lifetimeDef is alive; the termination block runs when
        // it ends, so the shared fields below are reset after every lookup session.
        lifetimeDef.bracketIfAlive({
            // start completion session via manual protocol request
            if (isPreemptiveCompletionAllowed(indicator)) {
                triggerCustomCompletion(
                    initContext.project,
                    initContext.editor,
                    initContext.completionType,
                    initContext.editor.caretModel.caretCount,
                    lookup
                )
            } else if (lookup.getUserData(lookupSessionIdKey) == null) {
                val request = RiderCompletionHoldingRequest(textControlId)
                requestExecutor.submitRequest(request)
            }

            // first pass for this lookup: bind the session id and request its availability
            if (lookup.getUserData(lookupSessionIdKey) == null) {
                lookup.putUserData(lookupSessionIdKey, sessionId)
                val sessionAvailabilityRequest = RiderSessionAvailabilityRequest(textControlId, sessionId)
                requestExecutor.submitRequest(sessionAvailabilityRequest)

                // Launched in the session lifetime's scope on the EDT and started undispatched, so
                // it begins on this thread and is cancelled together with the session.
                lifetimeDef.coroutineScope.launch(
                    Dispatchers.EDT,
                    CoroutineStart.UNDISPATCHED,
                    RiderPatchEngineProtocolProviderEnsureSessionExistsClosure1x1(
                        sessionAvailabilityRequest,
                        requestExecutor,
                        sessionHolder
                    )
                )
            }
            // After this, findSessionInfo can resolve the indicator; the entry is removed when
            // lifetimeDef terminates.
            lookupSessions.addUnique(lifetimeDef, indicator, sessionInfo)

            logger.trace { "Completion session created :: " +
                    "clientId=$clientId, " +
                    "lookupSessionId=$sessionId, " +
                    "editor=${initContext.editor}" }
        }, {
            assertClientIdConsistency(clientId, "RiderPatchEngineProtocolProvider.ensureSessionExists.terminationAction")
            logger.trace { "Dispose completion session :: " +
                    "clientId=$clientId, " +
                    "lookupSessionId=$sessionId, " +
                    "textControlId=$textControlId" }
            // Clearing openedLookupType lets the next lookup trigger again, and clearing the
            // custom host fields makes the next trigger Synchronous unless they are set again.
            customHostDocumentVersion = null
            openedLookupType = null
            customHost = null
            customPrefix = null
            sessionInfo.terminate()
            // The provider's own scope is used because lifetimeDef, and with it its coroutine
            // scope, is ending at this point.
            scope.launch(
                Dispatchers.EDT,
                block = RiderPatchEngineProtocolProviderEnsureSessionExistsClosure2x2x1(textControlId, requestExecutor)
            )
        })
    }

    /**
     * Only when every listed condition holds is the model consulted, and then the start is allowed
     * only if the completion session property exists and has no value yet. Any other case returns
     * true, e.g. an explicit invocation, several carets or a set customHost.
     */
    private fun isPreemptiveCompletionAllowed(currentCompletion: CompletionProgressIndicator): Boolean {
        if (isPreemptiveCompletionEnabled() &&
            currentCompletion.lookup.session.isOwner &&
            currentCompletion.isAutopopupCompletion &&
            currentCompletion.caret.caretModel.caretCount <= 1 &&
            customHost == null
        ) {
            val textControlModel = currentCompletion.editor.getTextControlModel()
            val rdCompletionModel = textControlModel?.getRiderPatchEngineCompletionModel()
            val completionSessionProperty = rdCompletionModel?.completionSession

            return textControlModel != null &&
                rdCompletionModel != null &&
                completionSessionProperty != null &&
                !completionSessionProperty.hasValue
        }

        return true
    }

    private fun triggerCustomCompletion(
        project: Project,
        editor: Editor,
        completionType: CompletionType,
        caretCount: Int,
        lookup: LookupImpl,
    ) {
        // A second trigger with the same type during one lookup session is skipped; a different
        // type, e.g. smart after basic, triggers again.
        if (openedLookupType == completionType) return

        val textControlId = editor.getTextControlId() ?: run {
            logger.trace { "TextControlId is null during triggering custom completion :: " +
                    "editor=${editor}" }
            return
        }

        val textControlModel = editor.getTextControlModel() ?: run {
            logger.trace { "TextControlModel is null during triggering custom completion :: " +
                    "editor=${editor}" }
            return
        }

        // For example, a stored version v against a current version v+1 drops the custom host, so
        // this request becomes a Synchronous session.
        if (customHostDocumentVersion != editor.getEditorSynchronizer()?.getVersion()) {
            customHost = null
            customPrefix = null
        }

        val completionKind = if (customHost == null)
            CompletionSessionKind.Synchronous
        else
            CompletionSessionKind.CustomHost

        val appSession = project.getFrontendProjectSession().appSession
        val requestExecutor = FrontendAsyncRequestExecutor.getInstance(appSession)

        val sessionHolder = CompletionSessionHolder.getInstance(lookup.session.appSession)

        assertClientIdConsistency(
            lookup.session.clientId,
            "RiderPatchEngineProtocolProvider.shouldTriggerManualCompletion"
        )

        // Uses the same counter-minus-one id that ensureSessionExists has just computed, because
        // it is called from inside that method's opening block.
        val completionSession = CompletionSession(
            CompletionSessionId(sessionHolder.nextLookupSessionId - 1, completionKind)
        )

        val rdCompletionModel = textControlModel.getRiderPatchEngineCompletionModel()
        // Setting the property is what the host listener's viewNotNull reacts to by subscribing to
        // the new session; the holder's old items are then cleared so that fetches do not return
        // items of a previous session.
        rdCompletionModel.completionSession.set(completionSession)
        sessionHolder.lightItems.value = null
        sessionHolder.fullItems.value = null

        // Recorded only once the session is set, so early returns above leave later triggers
        // possible.
        openedLookupType = completionType

        val request =
            RiderCompletionTriggeringRequest(
                textControlId,
                sessionHolder.nextLookupSessionId - 1,
                CompletionTriggerParameters(
                    toCompletionMode(completionType),
                    false,
                    caretCount > 1,
                    customPrefix,
                    customHost
                )
            )
        requestExecutor.submitRequest(request)
    }

    private fun LookupElement.getProtocolItem(): RiderPatchEngineProtocolItem? {
        return getPrioritizedElement()?.delegate as? RiderPatchEngineProtocolItem
    }

    /**
     * Sees through at most one decorator layer; any other wrapping, or a decorator around
     * something else, yields null.
     */
    private fun LookupElement.getPrioritizedElement(): PrioritizedLookupElement<*>? {
        return when (this) {
            is PrioritizedLookupElement<*> -> this
            is LookupElementDecorator<*> -> if (delegate is PrioritizedLookupElement<*>) delegate as PrioritizedLookupElement<*> else null
            else -> null
        }
    }

    /**
     * A pattern without a space yields null, so the caller falls back to scanning identifier
     * characters in the document.
     */
    private fun getLookupPatternWithSpace(editor: Editor?): String? {
        val lookup = LookupManagerImpl.getActiveLookup(editor) ?: return null
        val item = lookup.currentItem ?: return null
        val pattern = lookup.itemPattern(item)
        return pattern.takeIf { it.contains(' ') }
    }


    /**
     * Called for each non-null completion session value of an editor. The session's lifetime is
     * the per-editor lifetime intersected with the holder's next session lifetime, and it bounds
     * every subscription below.
     */
    private fun viewCompletionSession(
        project: Project,
        completionSessionLifetimePerEditor: Lifetime,
        completionSession: CompletionSession,
        clientSession: ClientAppSession,
        frontendSession: ClientAppSession,
    ) {
        assertClientIdConsistency(clientSession.clientId, "RiderPatchEngineProtocolProvider.viewCompletionSession")
        logger.trace {
            "View new completion session :: " +
                    "clientId=${clientSession.clientId.value}, " +
                    "completionSessionId=${completionSession.sessionId.id}"
        }

        val sessionHolder = CompletionSessionHolder.getInstance(clientSession)

        val completionSessionLifetime =
            completionSessionLifetimePerEditor.intersect(sessionHolder.completionSessionLifetimes.next())

        // Records the kind of the session being viewed so the holder reflects it while items
        // arrive.
        sessionHolder.actualCompletionSessionKind = completionSession.sessionId.kind

        // Clearing both item values on termination keeps a finished session's items from reaching
        // later fetches.
        completionSessionLifetime.onTermination {
            logger.trace {
                "Terminate completion session :: " +
                        "clientId=${clientSession.clientId.value}, " +
                        "completionSessionId=${completionSession.sessionId.id}"
            }
            sessionHolder.lightItems.value = null
            sessionHolder.fullItems.value = null
        }

        // Runs on the protocol's background scheduler; the items are wrapped and then published as
        // a pair of elements and focus behaviour.
        completionSession.lightCompletionItems.adviseOn(
            completionSessionLifetime,
            frontendSession.getProtocol().scheduler.getBackgroundScheduler()
        ) { completionItems: CompletionItemsData ->
            logger.trace {
                "Light items received :: " +
                        "clientId=${clientSession.clientId.value}, " +
                        "completionSessionId=${completionSession.sessionId.id}, " +
                        "items=[${completionItems.items.joinToString(limit = 9) { it.shortText }}]"
            }

            val elements = wrapCompletionItems(
                completionItems.items,
                project,
                completionSessionLifetime,
                completionSession.sessionId.id,
                RdEvaluationMode.Light,
                completionItems.isBackendInvolved
            )

            // The publish happens only while the session is alive, and the value is cleared again
            // when that lifetime ends.
            completionSessionLifetime.bracketIfAlive({
                sessionHolder.lightItems.value = elements to completionItems.lookupFocus!!
            }, {
                sessionHolder.lightItems.value = null
            })
        }

        // Same flow as for Light items, but the items are tagged Full and published to fullItems.
        completionSession.fullCompletionItems.adviseOn(
            completionSessionLifetime,
            frontendSession.getProtocol().scheduler.getBackgroundScheduler()
        ) { completionItems: CompletionItemsData ->
            logger.trace {
                "Full items received :: " +
                        "clientId=${clientSession.clientId.value}, " +
                        "completionSessionId=${completionSession.sessionId.id}, " +
                        "items=[${completionItems.items.joinToString(limit = 9) { it.shortText }}]"
            }

            val elements = wrapCompletionItems(
                completionItems.items,
                project,
                completionSessionLifetime,
                completionSession.sessionId.id,
                RdEvaluationMode.Full,
                completionItems.isBackendInvolved
            )

            completionSessionLifetime.bracketIfAlive({
                sessionHolder.fullItems.value = elements to completionItems.lookupFocus!!
            }, {
                sessionHolder.fullItems.value = null
            })
        }

        // Stores the lookup session id that the backend reports as sharing this completion
        // context.
        completionSession.sameContext.adviseOn(completionSessionLifetime, frontendSession.getProtocol().scheduler.getBackgroundScheduler()) { sameContextId ->
            logger.trace {
                "Same completion context received :: " +
                        "clientId=${clientSession.clientId.value}, " +
                        "lookupSessionId=$sameContextId, " +
                        "completionSessionId=${completionSession.sessionId.id}"
            }
            sessionHolder.sameContext.value = sameContextId
        }
    }

    /**
     * Each backend item becomes a protocol item bound to the session lifetime, wrapped with its
     * backend priority; that priority is what the backendPriority weigher reads.
     */
    private fun wrapCompletionItems(
        completionItems: List<CompletionItem>,
        project: Project,
        lifetime: Lifetime,
        sessionId: Int,
        evaluationMode: RdEvaluationMode,
        isBackendInvolved: Boolean
    ): List<LookupElement> {
        return completionItems.map { completionItem ->
            PrioritizedLookupElement.withPriority(
                RiderPatchEngineProtocolItem(
                    project.getFrontendProjectSession(),
                    completionItem,
                    lifetime,
                    sessionId,
                    evaluationMode,
                    isBackendInvolved
                ),
                completionItem.priority
            )
        }
    }

    /**
     * Switches to the lookup's client id before calling ensureSessionExists, whose client id
     * consistency assertions depend on it.
     */
    object PatchEngineCompletionContributorListener : CompletionContributorListener {
        override fun beforeCompletionContributorThreadStarted(indicator: CompletionProgressIndicator, initContext: CompletionInitializationContextImpl) {
            val clientId = indicator.lookup.session.appSession.clientId
            ClientId.withClientId(clientId) { getInstance().ensureSessionExists(indicator, initContext) }
        }
    }

    /**
     * For each bound editor, watches its completion session property within the editor binding
     * lifetime. Each non-null session is viewed under the text control's client id, using that
     * client's session and the frontend appSession for the protocol scheduler.
     */
    class PatchEngineCompletionFrontendTextControlHostListener : FrontendTextControlHostListener {
        override fun editorBound(
            lifetime: Lifetime,
            appSession: ClientAppSession,
            textControlId: TextControlId,
            editorModel: TextControlModel,
            editor: Editor
        ) {
            if (!isPatchEngineEnabled()) return
            // The client id comes from the text control id, and application.session resolves it to
            // the client session whose holder receives the items.
            val clientId = ClientId(textControlId.clientId)
            val rdCompletionModel = editorModel.getRiderPatchEngineCompletionModel()
            rdCompletionModel.completionSession.viewNotNull(lifetime) { completionSessionLifetime, completionSession ->
                ClientId.withClientId(clientId) {
                    val provider = getInstance()
                    provider.viewCompletionSession(
                        editor.project!!,
                        completionSessionLifetime,
                        completionSession,
                        application.session(clientId),
                        appSession
                    )
                }
            }
        }
    }
}
