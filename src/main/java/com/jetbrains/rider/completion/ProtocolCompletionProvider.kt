/*
 * Feeds completion items from the frontend completion host into the IDE lookup, filtering and
 * ranking them along the way. For each invocation it works out the typed prefix and classifies the
 * prefix's letter casing. It then builds a result set whose sorter chains several weighers. Items
 * are pulled in a loop until the host reports no more. The weighers share state through user data
 * on each lookup element: the first weigher caches the matching degree under CachedScore for a
 * later one, and it records prefix-match flags under the two ML feature keys. The work is tied to
 * a disposable registered with the current completion, so production stops once that completion
 * ends.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.BaseCompletionLookupArranger
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionService
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.codeInsight.lookup.WeighingContext
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.doIfAlive
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.psi.Weigher
import com.intellij.psi.WeigherExtensionPoint
import com.intellij.util.ProcessingContext
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.ScoringHint
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.editors.startOffset

/**
 * The owner supplies the logger, the contributor counter and the rule deciding whether a given
 * prefix stops completion.
 */
@RiderOnly
open class ProtocolCompletionProvider(
        private val owner: ProtocolCompletionContributor
) : CompletionProvider<CompletionParameters>() {

    companion object {
        // matching degree cached by the "mostRelevantItems" weigher for the "matcherPriority" weigher
        internal val CachedScore: Key<Int> = Key("CachedItemScore")

        private const val MlCompletionWeigherId = "ml_weigh"

        /**
         * Both flags are set per element by groupByPrefixAndHints each time mostRelevantItems
         * weighs it, and are compared ignoring case.
         */
        val LookupStringEqualsPrefixKey: Key<Boolean> = Key("ML_feature_lookupStringEqualsPrefix")
        val LookupStringStartsWithPrefixKey: Key<Boolean> = Key("ML_feature_lookupStringStartsWithPrefixKey")
    }

    @Suppress("UNCHECKED_CAST")
    private val mlCompletionWeigher by lazy {
        // Resolved once per provider instance on first use; if no "completion" weigher with this
        // id is registered, the value is null and no ML weigher is added to the sorter.
        val point = WeigherExtensionPoint.EP.extensionList.firstOrNull { "completion" == it.key && MlCompletionWeigherId == it.id }
        point?.instance as Weigher<Any, Any>?
    }

    /**
     * Serves only as a non-null marker value for FORCE_MIDDLE_MATCH; its identity carries no
     * meaning.
     */
    private val forceMiddleMatch = Any()

    /**
     * Returns without adding anything when typing-session completion is disabled, the editor has
     * no project, no host exists for the project, or the current completion is not a
     * CompletionProcessEx.
     */
    override fun addCompletions(params: CompletionParameters, context: ProcessingContext, initialResultSet: CompletionResultSet) {
        if (!isTypingSessionCompletionEnabled())
            return

        if (owner.logger.isTraceEnabled)
            owner.logger.trace("start contributor #${owner.completionId.incrementAndGet()} for editor ${params.editor}")

        val project = params.editor.project ?: return
        val frontendCompletionHost = FrontendCompletionHost.tryGetInstance(project) ?: return

        val file = params.originalFile

        val completionProcess = CompletionService.getCompletionService().currentCompletion
        if (completionProcess !is CompletionProcessEx) {
            return
        }
        val childDisposable: Disposable = Disposer.newDisposable("Protocol completion contributor")

        // our disposable is registered as a child of the current completion, so that production of new elements
        // in lookup stops when completion is interrupted.
        completionProcess.registerChildDisposable { childDisposable }
        // If the child is already disposed at this point, the completion has ended and nothing is
        // produced.
        if (Disposer.isDisposed(childDisposable)) {
            return
        }
        childDisposable.doIfAlive {
            // The lifetime ends when childDisposable is disposed, and consumeItems receives it, so
            // item delivery is bounded by the running completion.
            val proxyLifetime = childDisposable.createLifetime()

            // Completion starts at caret offset, unless there are several edit points or text is selected
            var offsetInFile = params.offset
            if (params.editor.hasMultipleEditPoints() || params.editor.selectionModel.hasSelection()) {
                offsetInFile = params.editor.startOffset
            }

            // custom filter stored on the editor, otherwise every item passes
            @Suppress("UNCHECKED_CAST")
            val filter: (ProtocolLookupItemBase) -> Boolean = params.editor.getUserData(ProtocolCompletionContributor.passesCustomFilter) as ((ProtocolLookupItemBase) -> Boolean)? ?: { true }

            // An invocation count of zero marks an automatic popup rather than an explicit call,
            // and it is passed on to the prefix computation.
            val isFirstCompletion = params.invocationCount == 0


            val prefix = FrontendCompletionHost.getInstance(file.project).getCompletionPrefix(offsetInFile, params.editor.document, file, getCurrentOffsetSafe(params.editor.textControlModel), params.editor, isFirstCompletion)

            // The owner decides, from the prefix and whether this is an auto-popup, that no items
            // should be produced at all.
            if (owner.shouldStopOnPrefix(prefix, params.isAutoPopup)) return@doIfAlive

            // Casing trace: "Get" gives firstLetterIsCapital, hasSmallLetters and
            // onlyFirstLetterIsCapital all true. "GeTT" clears firstLetterIsCapital at the T after
            // "e". "GT" keeps firstLetterIsCapital but has no small letters. Digits and
            // underscores count as small letters because they are not upper case, and an empty
            // prefix leaves allSmallLetters true.
            var allSmallLetters = true
            var onlyFirstLetterIsCapital = false
            var hasSmallLetters = false
            var firstLetterIsCapital = false
            for (i in 0 until prefix.length) {
                val ch = prefix[i]
                if (ch.isUpperCase()) {
                    allSmallLetters = false
                    onlyFirstLetterIsCapital = i == 0
                    if (i == 0) {
                        firstLetterIsCapital = true
                    } else {
                        // a capital letter after a small one breaks the descending casing
                        if (hasSmallLetters)
                            firstLetterIsCapital = false
                    }
                } else {
                    hasSmallLetters = true
                }
            }

            // True for "Get" or "Value" but false for "GT" (no small letters) and "GeT" (capital
            // after a small letter).
            val casingIsDescendant = firstLetterIsCapital && hasSmallLetters

            if (owner.logger.isTraceEnabled) {
                owner.logger.trace("prefix is '${prefix}'")
            }

            val consumer = createCompletionConsumer(initialResultSet, prefix, allSmallLetters, onlyFirstLetterIsCapital, casingIsDescendant, params)

            val process = CompletionService.getCompletionService().currentCompletion ?: return@doIfAlive

            val lookup = LookupManagerImpl.getActiveLookup(params.editor) as? LookupImpl

            if (owner.logger.isTraceEnabled) {
                owner.logger.trace("isAutopopupCompletion: ${process.isAutopopupCompletion}. lookup: ${lookup?.hashCode() ?: 0}")
            }

            // A mutable box shared by every consumeItems call in the loop, so a version recorded
            // by one call is seen by the next.
            val lastSeenVersion = Ref(0)
            val filterItem: (LookupElement) -> Boolean = { processItem(it, prefix, filter) }

            val logger = owner.logger
            // Each call hands a batch to the lookup through the consumer, applying processItem;
            // the loop ends as soon as the host returns false.
            while (frontendCompletionHost.consumeItems(params.editor, consumer, proxyLifetime, lastSeenVersion, filterItem)) {
                logger.trace("Items have passed to lookup engine.")
            }

            if (prefix.isEmpty())
                initialResultSet.restartCompletionOnAnyPrefixChange() // addCompletions is called again on every keypress

            if (logger.isTraceEnabled)
                logger.trace("contributor has finished its job. $consumer")
        }
    }

    /**
     * The sorter chain runs mostRelevantItems, then the weigher placed after it, then
     * matcherPriority after "backendPriority", lessHumpsPriority, the next weigher, and optionally
     * the ML weigher after "shorterLambdas". Each weighAfter names an id that must already be in
     * the chain. Overridable so subclasses can supply a different result set.
     */
    protected open fun createCompletionConsumer(initialResultSet: CompletionResultSet, prefix: String, allSmallLetters: Boolean,
                                                onlyFirstLetterIsCapital: Boolean, casingIsDescendant: Boolean, params: CompletionParameters): CompletionResultSet {
        val consumer = initialResultSet.withPrefixMatcher(prefix)
        val sorter = CompletionSorter.emptySorter()
            .weigh(object : LookupElementWeigher("mostRelevantItems") {
                override fun weigh(element: LookupElement, context: WeighingContext): Double {
                    // Non-protocol elements get -1.0, the same score as the default group in
                    // groupByPrefixAndHints.
                    val item = element.tryGetProtocolItem()?.completionItem ?: return -1.0

                    val prefix = context.itemPattern(element)
                    val matcher = context.itemMatcher(element).cloneWithPrefix(prefix)


                    val degree = getBestMatchingDegree(element, matcher, item)
                    // Cached before grouping so matcherPriority can return it without re-matching.
                    element.putUserData(CachedScore, degree)

                    return groupByPrefixAndHints(degree, element, allSmallLetters, onlyFirstLetterIsCapital, prefix, item, casingIsDescendant)
                }

                // Being prefix dependent, the element is reweighed when the typed prefix changes,
                // which also refreshes the cached degree and the feature flags.
                override fun isPrefixDependent() = true
            })
            .weighAfter("mostRelevantItems", ProtocolCompletionProviderCreateCompletionConsumerConsumerClosure2())
            .weighAfter("backendPriority", object : LookupElementWeigher("matcherPriority") {
                override fun weigh(element: LookupElement, context: WeighingContext): Int {
                    // Uses the degree cached by mostRelevantItems when present, otherwise computes
                    // it the same way; non-protocol elements get -1.
                    val cachedScoreMaybe = element.getUserData(CachedScore)
                    if (cachedScoreMaybe != null) {
                        return cachedScoreMaybe
                    }
                    val item = element.tryGetProtocolItem()?.completionItem ?: return -1

                    val matcher = context.itemMatcher(element).cloneWithPrefix(context.itemPattern(element))
                    return getBestMatchingDegree(element, matcher, item)
                }

                override fun isPrefixDependent() = true

            })
            .weighAfter("matcherPriority", object : LookupElementWeigher("lessHumpsPriority") {
                override fun weigh(element: LookupElement): Int {
                    // Fewer humps sort first: "getValue" scores 1 and "GetTheseGoodies" scores 3.
                    return element.lookupString.count { it.isUpperCase() }
                }

                override fun isPrefixDependent() = false
            })
            .weighAfter("lessHumpsPriority", ProtocolCompletionProviderCreateCompletionConsumerConsumerClosure5())
            .let {
                val mlCompletionWeigher = mlCompletionWeigher
                // With no ML weigher registered, the chain ends at the weigher placed after
                // lessHumpsPriority.
                if (mlCompletionWeigher == null) it else it
                    .weighAfter("shorterLambdas", ProtocolCompletionProviderCreateCompletionConsumerConsumerClosure6x1(params, mlCompletionWeigher))
            }
        return consumer.withRelevanceSorter(sorter)
    }

  /**
   * Returns false to keep an element out of the lookup. Elements that are not protocol items
   * always pass, after the marker is set.
   */
  protected open fun processItem(
    lookupElement: LookupElement,
    prefix: String,
    customFilter: (ProtocolLookupItemBase) -> Boolean,
  ): Boolean {
    // FORCE_MIDDLE_MATCH is always set so the lookup list is expanded in accordance with the matcher
    // (e.g. "getTG" string must show all GetTheseGoodies items in lookup)
    lookupElement.putUserData(BaseCompletionLookupArranger.FORCE_MIDDLE_MATCH, forceMiddleMatch)
    val item = lookupElement.tryGetProtocolItem() ?: return true
    if (!customFilter(item))
      return false

    // Templates are compared by reference to the TemplateItem enum value.
    val isTemplate = item.completionItem.itemType === CompletionItemType.TemplateItem
    if (prefix.isEmpty()) {
      // don't show items starting with #. Exclude templates as well
      if (lookupElement.lookupString.startsWith('#') || isTemplate)
        return false
    }

    if (isTemplate) {
      // templates are shown only when their lookup string starts with the prefix (ignoring case)
      if (!lookupElement.lookupString.startsWith(prefix, true))
        // With prefix "fo", "foreach" and "Foreach" pass but "xfor" is dropped. With an empty
        // prefix, every template and every "#..." string has already been dropped above.
        return false
    }

    return true
  }

    /**
     * Maps a matching degree and the item's scoring hints to a group score; lower values sort
     * first. Also stores the two prefix flags on the element as a side effect.
     */
    fun groupByPrefixAndHints(degree: Int, element: LookupElement, allSmallLetters: Boolean,
                              onlyFirstLetterIsCapital: Boolean, prefix: String, completionItem: CompletionItem, casingIsDescendant: Boolean): Double {
        val lookupStringEqualsPrefix = element.lookupString.equals(prefix, true)
        element.putUserData(LookupStringEqualsPrefixKey, lookupStringEqualsPrefix)

        val lookupStringStartsWithPrefix = element.lookupString.startsWith(prefix, true)
        element.putUserData(LookupStringStartsWithPrefixKey, lookupStringStartsWithPrefix)

        // Unlike the two flags above, this check respects case, so "Get" starts "GetValue" but not
        // "getValue".
        val lookupStringStartsWithPrefixCaseSensitive = element.lookupString.startsWith(prefix, false)

        val scoringHints = completionItem.scoringHints
        val isObsolete = scoringHints.contains(ScoringHint.Obsolete)

        // Branches are tried in order and the first match wins, so an obsolete item gets -0.2
        // whatever its degree. The stats branch applies at degree -1150 or lower, or at -1000 or
        // lower with the lookup string starting with the prefix, when statsScore is positive;
        // statsScore 100 yields -4.0 - 100/50 = -6.0, ahead of every other group.
        when {
            isObsolete -> // obsolete items are shown last
                return -0.2
            // Degree -1060 gives -5.0 + (-8)/100.0 = -5.08, so deeper degrees sort further ahead
            // within this group.
            degree <= -1052 && scoringHints.contains(ScoringHint.FieldsParamsLocals) -> // local/param/field name starts with same letters as current word
                return -5.0 + (degree + 1052) / 100.0
            degree <= -1000 && scoringHints.contains(ScoringHint.Blessed) -> // expected type
                return -5.0
            (degree <= -1150 || lookupStringStartsWithPrefix && degree <= -1000) && completionItem.statsScore > 0 ->
                return -4.0 - completionItem.statsScore.toFloat() / 50 //nothing matters, just sort by stats
            // Needs a degree strictly below -1001, unlike the neighbouring inclusive bounds.
            degree < -1001 && lookupStringEqualsPrefix -> // lookupString equals typed prefix
                return -3.5
            degree <= -1100 && lookupStringStartsWithPrefix && casingIsDescendant -> // lookupString starts with typed prefix in any case
                return -3.3
            // A prefix of at least three characters is required, so "Ge" falls through to the next
            // branches while "Get" can match here.
            degree <= -1100 && scoringHints.contains(ScoringHint.LightItem) && lookupStringStartsWithPrefixCaseSensitive && prefix.length >= 3 -> // prefix length is greater than 2 and lookupString exactly starts with it
                return -3.2
            degree <= -1100 && scoringHints.contains(ScoringHint.LightItem) && !element.lookupString.contains(' ') -> // one-word constants, collections, etc.
                return -3.0
            // Only applies when the prefix has no capitals, for example "val" but not "Val".
            degree <= -1000 && scoringHints.contains(ScoringHint.FieldsParamsLocals) && allSmallLetters -> // local name starts with typed letters (in any case)
                return -2.5
            degree <= -1000 && lookupStringStartsWithPrefix && allSmallLetters && scoringHints.contains(ScoringHint.LightItem) -> // light item whose name starts with typed letters (in any case)
                return -2.0
            degree <= -1000 && lookupStringStartsWithPrefixCaseSensitive && onlyFirstLetterIsCapital -> //same as above but with only first letter in upper case
                return -2.0
            // Reached only when no degree-based branch matched, pushing postfix templates below
            // the default -1.0 on an empty prefix.
            completionItem.itemType === CompletionItemType.PostfixTemplate && prefix.isEmpty() ->
                return -0.5 // postfix templates go lower on empty prefix
            else ->
                return -1.0
        }
    }


}
