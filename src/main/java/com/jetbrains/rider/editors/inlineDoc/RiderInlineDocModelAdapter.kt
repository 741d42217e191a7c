package com.jetbrains.rider.editors.inlineDoc

import com.intellij.codeInsight.actions.ReaderModeSettings
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.documentation.render.DocRenderItemManager
import com.intellij.codeInsight.documentation.render.DocRenderManager
import com.intellij.codeInsight.documentation.render.DocRenderPassFactory
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.psiFile
import com.jetbrains.rider.editors.inlineDoc.configurable.RiderEditorSettingsExternalizable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class RiderInlineDocModelAdapter(
    val lifetime: Lifetime, val document: Document, val project: Project
) : FrontendMarkupAdapterListener {

    /**
     * One replayed slot with DROP_OLDEST coalesces bursts of highlighter events into a single
     * pending signal, e.g. ten additions in a row still cause one update.
     */
    internal val myInlineDocAlarmFlow = MutableSharedFlow<Unit>(
        replay = 1, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val myIsFirstTimeApplication = Key.create<Boolean?>("rider.inline.docs.is.first.time")
    private var Editor.isFirstTimeApplication: Boolean? by userData(myIsFirstTimeApplication)

    internal suspend fun updateInlineDocTaskRun() {
        // 1) Fetching all editors for the current document.
        FrontendTextControlHost.getInstance(project.frontendProjectSession.appSession).editors
            .filter { it.document == document }
            .forEach { editor ->

                // 2) Reading stuff out of the document
                val (items, file, collapseNewRegions, removalRequested, stamp) = readAction {
                    // Returning null skips this editor without stopping the loop over the other
                    // editors of the document.
                    prepareItemsToRender(editor, this@RiderInlineDocModelAdapter) ?: return@readAction null
                } ?: return@forEach

                // 3) Applying changes back to the document
                withContext(Dispatchers.EDT) {
                    // A stamp that moved since the read action means the items were computed
                    // against older text; applying them could place inlays at stale offsets, so
                    // this editor is skipped until the next signal.
                    if (document.modificationStamp != stamp) return@withContext
                    writeIntentReadAction {
                        // Stale rendered items are removed before new ones are applied, so the
                        // manager never holds both sets.
                        renderItems(removalRequested, editor, file, items, collapseNewRegions)
                    }
                    // Restarting the daemon for the file makes highlighting pick up the newly
                    // applied doc items.
                    DaemonCodeAnalyzerEx.getInstanceEx(project).restart(file, this)
                    // Set only after a successful application, so a skipped or stale pass keeps
                    // the editor in first-time mode.
                    editor.isFirstTimeApplication = false
                }

            }
    }

    override fun afterAdded(highlighter: RangeHighlighterEx) {
        // tryEmit cannot fail on this flow's configuration, so the check only asserts that rule.
        check(myInlineDocAlarmFlow.tryEmit(Unit))
    }

    override fun afterRemoved(highlighter: RangeHighlighterEx) {
        // Marking the removed highlighter's info dirty lets the next pass treat it as stale.
        highlighter.getInlineDocInfo()?.isDirty = true
        check(myInlineDocAlarmFlow.tryEmit(Unit))
    }

    /**
     * A data class that holds information about the items to render in an inline documentation editor.
     *
     * This class encapsulates the necessary data to render and update the inline documentation,
     * such as the items to render, the PSI file they are associated with, and various flags
     * controlling their rendering behavior.
     *
     * @property items The collection of items to be rendered in the inline documentation. These items
     * typically represent documentation fragments or comments.
     * @property psiFile The PSI file from which the documentation items are derived. This file
     * provides the context for rendering the inline documentation.
     * @property collapseNewRegions A flag indicating whether newly added regions of inline
     * documentation should be collapsed by default.
     * @property removalRequested A flag indicating whether inline documentation should be explicitly
     * removed. When set to true, triggers a removal operation during the rendering process.
     * @property stamp The document stamp describes a particular document modification state, so we can check changes.
     */
    private data class ItemsToRenderResult(
        val items: DocRenderPassFactory.Items,
        val psiFile: PsiFile,
        val collapseNewRegions: Boolean,
        val removalRequested: Boolean,
        val stamp: Long
    )

    /**
     * Determines the list of items to render for inline documentation in the given editor.
     *
     * @param editor The editor in which the inline documentation is being rendered.
     * @return An `ItemsToRenderResult` object containing the items to render and related rendering info,
     *         or `null` if no items should be rendered.
     */
    private fun prepareItemsToRender(
        editor: Editor,
        adapter: RiderInlineDocModelAdapter
    ): ItemsToRenderResult? {
        // open editors only
        val project = editor.project ?: return null
        val file = editor.psiFile ?: return null
        val virtualFile = editor.virtualFile ?: return null

        // only in reader mode files, unless rendering in normal editors is enabled
        if (
            (ReaderModeSettings.getInstance(project).enabled && !ReaderModeSettings.matchMode(project, virtualFile, editor)
                    || !ReaderModeSettings.getInstance(project).enabled)
            && !RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors
        ) return null

        // recalculate highlighters when none are stored
        if (adapter.document.inlineDocHighlighters.isNullOrEmpty()) {
            val recalculatedHighlighters = recalcStampedInlineDocHighlighters(adapter.document, project)
            if (recalculatedHighlighters.isEmpty()) {
                // Emitting here schedules another pass, since highlighters may not have arrived
                // yet; with replay 1 and DROP_OLDEST the emit never suspends and always succeeds,
                // so the check only guards that rule.
                check(adapter.myInlineDocAlarmFlow.tryEmit(Unit)) // this line will force to repeat the request
                return null
            } else {
                adapter.document.inlineDocHighlighters = recalculatedHighlighters
            }
        }

        // preparing BE
        return ClientId.withExplicitClientId(ClientEditorManager.getClientId(editor)) {
            computeItemsToRender(editor, file, adapter)
        }
    }

    /**
     * Utilizes the IDE API to calculate items
     */
    private fun computeItemsToRender(
        editor: Editor,
        file: PsiFile,
        adapter: RiderInlineDocModelAdapter,
    ): ItemsToRenderResult? {
        val items = DocRenderPassFactory.calculateItemsToRender(editor, file)
        if (items.isEmpty()) return null
        val hardcap = adapter.document.textLength
        for (item in items) {
            // An item ending past the text length cannot belong to the current document, so
            // the whole request is dropped rather than rendering a partial set.
            if (item.textRange.endOffset > hardcap) {
                LOG.warn("Items have length that are too long for the document, stopping the current request!")
                return null
            }
        }

        // whether doc rendering is enabled in this editor
        val docRendering = DocRenderManager.isDocRenderingEnabled(editor)

        // extract frontend information about rendered items
        val itemsHere = DocRenderItemManager.getInstance().getItems(editor)?.toList() ?: emptyList()

        // whether any rendered item is expanded or has no fold region
        val isRenderedAndHasFoldedText =
            itemsHere.any { it.foldRegion?.isExpanded ?: true }
        val isAllFoldedAndAlmost =
            itemsHere.all { !(it.foldRegion?.isExpanded ?: true) }
        // The user-data flag is null until the first successful application, so both null and true
        // count as first time; it only matters while doc rendering is enabled in this editor.
        val isFirstTime = with(adapter) { editor.isFirstTimeApplication } != false && docRendering

        // Regions start collapsed on the first application, or when every rendered item is folded
        // and at least one text now differs from what the backend computed; if the counts differ
        // the texts cannot be paired, so the flag stays false.
        return ItemsToRenderResult(
            items,
            file,
            collapseNewRegions = isFirstTime
                    || isAllFoldedAndAlmost && !isFirstTime
                    && itemsHere.sortedWith(RiderInlineDocModelAdapterUpdateInlineDocTaskRunLambdaInlinedSortedByClosure1x0x0x1())
                .map { it.textToRender }.let {
                    val oldInlineTexts = it
                    val newInlineTexts = items.sortedWith(RiderInlineDocModelAdapterUpdateInlineDocTaskRunLambdaInlinedSortedByClosure1x0x0x2())
                        .map { it.textToRender }
                    if (oldInlineTexts.size == newInlineTexts.size) {
                        oldInlineTexts.zip(newInlineTexts).any { (old, new) -> old != new } // one of items is invalid now
                    } else {
                        LOG.warn("Cannot coerce collapsed items from backend with collapsed items from frontend!")
                        false
                    }
                },
            removalRequested = isFirstTime && isRenderedAndHasFoldedText,
            stamp = adapter.document.modificationStamp
        )
    }

    /**
     * Removes the existing items if requested and applies the computed items to the editor.
     */
    private fun renderItems(
        removalRequested: Boolean,
        editor: Editor,
        file: PsiFile,
        items: DocRenderPassFactory.Items,
        collapseNewRegions: Boolean
    ) {
        // Removal is requested only on first application when something is shown expanded or
        // unfolded.
        if (removalRequested)
            DocRenderItemManager.getInstance().removeAllItems(editor)
        DocRenderPassFactory.applyItemsToRender(editor, file.project, items, collapseNewRegions)
    }

    companion object {

        /**
         * Shared by every adapter, it bounds concurrent update work to three permits at a time.
         */
        internal val _limitingSemaphore = Semaphore(3) // at most 3 permits at a time

        /**
         * Creates an adapter for the editor's document and launches its processing in the [lifetime]'s scope.
         */
        @JvmStatic
        fun makeFlowing(
            lifetime: Lifetime,
            editor: EditorImpl
        ): RiderInlineDocModelAdapter {
            // The editor must have a project; an editor without one fails here.
            val adapter = RiderInlineDocModelAdapter(lifetime, editor.document, editor.project!!)
            lifetime.coroutineScope.launch(
                Dispatchers.Default,
                block = RiderInlineDocModelAdapterCompanionMakeFlowingClosure1x1(adapter)
            )
            return adapter
        }
    }
}
