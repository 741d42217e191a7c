/*
 * Keeps a per-project service of inspection targets in step with the frontend markup highlighters
 * of each editor's document. When a main or untyped editor is bound, the service is started for
 * its document and a markup listener is attached for the editor's lifetime. Subclasses choose the
 * relevant highlighters through getTargetData and turn them into targets through buildTargetRange.
 * Each add, update or removal of a relevant highlighter changes the service entry for that
 * highlighter id and bumps a shared modification tracker.
 */
package com.jetbrains.rider.spellChecker

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

abstract class RiderFrontendInspectionTargetsListener<
    TTargetData : Any,
    TTarget : RiderFrontendInspectionTarget,
    TService : RiderFrontendInspectionTargetsService<TTarget>>
    : FrontendTextControlHostListener {

    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
        // Editors of any other kind get no service start and no listener, so none of their
        // highlighters become targets.
        if (editor.isSupportedEditor()) {
            editor.attachMarkupListener(lifetime)
        }
    }

    abstract fun getService(project: Project): TService

    private fun Editor.attachMarkupListener(editorLifetime: Lifetime) {
        // An editor with no project is skipped entirely.
        val project = project ?: return

        val modificationTracker = project.service<FrontendInspectionTargetsModificationTracker>()
        val targetsService = getService(project)
        val document = document

        // Started before the listener is attached. If the document has no markup contributor or
        // adapter, the service is started but no updates ever arrive.
        targetsService.startForDocument(editorLifetime, document)

        FrontendMarkupHost.getMarkupContributor(project, document)?.markupAdapter?.addListener(editorLifetime, object : FrontendMarkupAdapterListener {
            override fun afterAdded(highlighter: RangeHighlighterEx) {
                val span = getTargetData(highlighter) ?: return
                val range = buildTargetRange(highlighter.id, this@attachMarkupListener, span)
                targetsService.addOrUpdate(document, range)
                modificationTracker.incModificationCount()
            }

            override fun afterUpdated(highlighter: RangeHighlighterEx) {
                val span = getTargetData(highlighter) ?: return
                val range = buildTargetRange(highlighter.id, this@attachMarkupListener, span)
                targetsService.addOrUpdate(document, range)
                modificationTracker.incModificationCount()
            }

            override fun beforeRemoved(highlighter: RangeHighlighterEx) {
                // The data is used only as a filter: removal is reported only if getTargetData
                // still accepts the highlighter when it is removed.
                getTargetData(highlighter) ?: return
                targetsService.remove(document, highlighter.id)
                modificationTracker.incModificationCount()
            }

        })
    }

    abstract fun getTargetData(highlighter: RangeHighlighterEx): TTargetData?
    abstract fun buildTargetRange(id: Long, editor: Editor, data: TTargetData): TTarget

    private fun Editor.isSupportedEditor(): Boolean {
        // UNTYPED is accepted along with MAIN_EDITOR.
        return editorKind == EditorKind.MAIN_EDITOR || editorKind == EditorKind.UNTYPED
    }
}
