/*
 * Keeps editor fold collapse states in line with the folding settings. When the folding settings
 * topic fires, it asks each RiderFoldingListenerAggregator in every project to update its
 * collapsed states. The callback factory given to the base manager reads a fresh settings
 * snapshot. For each folding, the callback records whether it is collapsed by default and returns
 * the opposite as the expanded flag.
 */
package com.jetbrains.rider.daemon.highlighters.foldings

import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.util.application
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rdclient.daemon.highlighters.foldings.FoldingInfo
import com.jetbrains.rdclient.daemon.highlighters.foldings.FrontendCodeFoldingManager
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingSettings
import com.jetbrains.rider.settings.foldings.RiderFoldingSettingsSnapshot

class RiderCodeFoldingManager : FrontendCodeFoldingManager() {
    init {
        application.messageBus.connect().subscribe(EditorOptionsListener.FOLDING_CONFIGURABLE_TOPIC, EditorOptionsListener { refreshFoldingStates() })
    }

    companion object {
        private fun refreshFoldingStates() {
            MarkupListenerManager.getInstance().getAggregatorsForAllProjects()
                .filterIsInstance<RiderFoldingListenerAggregator>()
                .forEach { it.updateCollapsedStates() }
        }

        private fun createExpandedCallback(): (FoldingInfo) -> Boolean {
            // The snapshot is taken once per factory call, so every FoldingInfo passed to one
            // callback sees the same settings even if they change meanwhile.
            val snapshot = RiderCodeFoldingSettings.getSnapshot()
            return { foldingInfo -> applyCollapsedState(snapshot, foldingInfo) }
        }

        private fun applyCollapsedState(snapshot: RiderFoldingSettingsSnapshot, foldingInfo: FoldingInfo): Boolean {
            foldingInfo.collapsedByDefault = snapshot.isCollapsed(foldingInfo.attributeId)
            return !foldingInfo.collapsedByDefault
        }
    }

    override val foldingExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean
        get() = ::createExpandedCallback
}
