/*
 * Drives backend-backed presentation updates for the active completion lookup when typing sessions
 * are off. When a lookup becomes active and completion is enabled for its editor, a listener is
 * attached; each UI refresh adjusts focus and requests presentations for items that still need a
 * backend update. A user-data flag, calculating, keeps one request in flight per lookup. The
 * presenter's callback schedules repaints of still-visible items, clears the flag and starts
 * another round, repeating until no item needs updating.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rdclient.completion.tryGetProtocolItem
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.completion.summaryInfo.SummaryInfoTracker
import com.jetbrains.rider.editorActions.RiderPatchEngineProtocolItem

class RiderPatchEngineLookupManagerListener : LookupManagerListener {
    companion object {
        /**
         * Runs as the presenter's completion callback: it schedules a repaint of each requested
         * item still in the lookup, then clears the in-flight flag and re-enters
         * updatePresentations, so rounds repeat until no item reports that it needs an update.
         */
        private fun onPresentationsCalculated(
            lookup: LookupImpl,
            items: List<Pair<LookupElement, RiderPatchEngineProtocolItem?>>,
            lookupListener: RiderPatchEngineLookupManagerListener,
            itemPresenter: RiderPatchEngineItemPresenter,
            lookupSessionId: Int?
        ) {
            // A disposed lookup only gets its flag cleared, and no further round is started.
            if (lookup.isLookupDisposed) {
                logger.trace { "Lookup disposed during presentations updating :: lookupSessionId=$lookupSessionId" }
                lookup.calculating = false
                return
            }

            // Membership is checked against the lookup's current items, since the lookup may have
            // dropped items while the presentation was computed.
            val lookupItems: HashSet<LookupElement> = HashSet(lookup.items)
            logger.trace { "Items to schedule :: count=${items.count { lookupItems.contains(it.first) }}" }

            for ((item, payload) in items) {
                if (lookupItems.contains(item))
                    lookup.scheduleItemUpdate(item)
                else {
                    logger.trace { "Skip updating item ${payload?.completionItem?.shortText} because it doesn't shown in lookup anymore" }
                }
            }
            logger.trace { "All items scheduled :: lookupSessionId=$lookupSessionId" }
            // The flag must be cleared before the next round, otherwise updatePresentations would
            // stop at its calculating check.
            lookup.calculating = false
            // Start the next round for items that may still need an update
            with(lookupListener) { lookup.updatePresentations(itemPresenter) }
        }

    }

    override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
        if (isTypingSessionEnabled()) return

        // A null or non-LookupImpl lookup, or one in the default project, gets no listener.
        val lookup = newLookup as? LookupImpl ?: return
        val project = lookup.project

        if (project.isDefault) return

        // Reset so that a stale flag on this lookup cannot block its first round.
        lookup.calculating = false
        lookup.editor.let {
            if (IdeBackend.getInstance(lookup.project).isCompletionEnabled(it)) {
                attachLookupListener(lookup)
            }
        }
    }

    private fun attachLookupListener(lookup: LookupImpl) {
        logger.trace { "Active lookup changed" }
        SummaryInfoTracker.addSummaryInfoTracker(lookup)
        val lookupItemPresenter = lookup.project.service<RiderPatchEngineItemPresenter>()
        lookup.addLookupListener(object : LookupListener {
            // Each refresh re-evaluates focus first, then tries a round; the round does nothing
            // while another is still running.
            override fun uiRefreshed() {
                lookup.updateFocusDegree()
                lookup.updatePresentations(lookupItemPresenter)
            }

            override fun lookupCanceled(event: LookupEvent) {
                logger.trace { "Lookup canceled :: isCanceledExplicitly=${event.isCanceledExplicitly}" }
                // Only an explicit cancel records the editor's closed lookup version; other closes
                // leave the holder unchanged.
                if (event.isCanceledExplicitly) {
                    val clientLookupVersionHolder = RiderPatchEngineClosedLookupVersionHolder.getInstance()
                    clientLookupVersionHolder.saveClosedLookupVersion(lookup.editor)
                }
            }
        })
    }

    private fun LookupImpl.updateFocusDegree() {
        // Focus the lookup only when the typed prefix contains a non-digit character
        if (!CodeInsightSettings.getInstance().SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS) return
        // Applies only to lookups marked SoftWhenEmpty, and an empty prefix leaves focus as it is;
        // for example, prefix 12 stays unfocused, while 1a becomes FOCUSED.
        if (focusBehaviour != FocusBehaviour.SoftWhenEmpty) return
        val prefix = additionalPrefix
        if (prefix.isEmpty()) return
        if (prefix.any { !it.isDigit() }) {
            this.setLookupFocusDegree(LookupFocusDegree.FOCUSED)
        }
    }

    private fun LookupImpl.updatePresentations(lookupItemPresenter: RiderPatchEngineItemPresenter) {
        val lookupSessionId = getUserData(RiderPatchEngineProtocolProvider.lookupSessionIdKey)
        logger.trace { "Starting presentations calculation :: lookupSessionId=$lookupSessionId" }
        // Null counts as not calculating; only an explicit true blocks a new round.
        if (calculating == true) {
            logger.trace { "Cannot be calculated. Presentations already calculating :: lookupSessionId=$lookupSessionId" }
            return
        }

        // Pairs every lookup item with its protocol item, or null, and keeps the full list for the
        // callback.
        val items = this.items.map { it to it.tryGetProtocolItem() as? RiderPatchEngineProtocolItem }
        // Only items that report needing an update and involve the backend go to the presenter.
        val needToUpdate = items.mapNotNull {
            val item = it.second
            if (item != null) item else null
        }.filter { it.shouldRequestUpdate() && it.isBackendInvolved }

        if (needToUpdate.isEmpty()) {
            logger.trace { "Cannot be calculated. Items to update are empty :: lookupSessionId=$lookupSessionId" }
            return
        }

        val calculating = lookupItemPresenter.updatePresentation(needToUpdate, this) {
            onPresentationsCalculated(this, items, this@RiderPatchEngineLookupManagerListener, lookupItemPresenter, lookupSessionId)
        }

        // The flag is raised only when the presenter reports that it started work;
        // onPresentationsCalculated lowers it again.
        if (calculating)
            this.calculating = true
    }
}
