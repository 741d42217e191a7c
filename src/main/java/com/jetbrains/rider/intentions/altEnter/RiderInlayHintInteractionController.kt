package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.highlighters.inlays.HintInlayHighlighterMarkupExtension
import com.jetbrains.rdclient.daemon.highlighters.inlays.InlayHintInteractionController
import com.jetbrains.rider.services.popups.nova.layouter.Anchoring
import com.jetbrains.rider.services.popups.nova.layouter.Anchoring2D
import com.jetbrains.rider.services.popups.nova.layouter.DockingLayouter
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouter
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.SimplePopupLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.StaticAnchoringRect

class RiderInlayHintInteractionController : LifetimedService(), InlayHintInteractionController {

    companion object : RiderPopupMenuController() {
        private val LOG = Logger.getInstance(RiderInlayHintInteractionController::class.java)

        private fun createLayouterSource(project: Project): PopupLayouterSource =
            SimplePopupLayouterSource({ createLayouter(project, it) }, "InlayHintPopupMenuLayouter")


        private fun createLayouter(project: Project, lifetime: Lifetime): PopupLayouter {
            // The anchor is the mouse position at the moment the layouter is built, not the bounds
            // of the hint.
            val anchoringRect = StaticAnchoringRect.fromCurrentMousePosition()

            // A single anchoring choice, FarOutside on both axes, so the popup has only this one
            // placement option relative to the anchor.
            val anchoringArea = listOf(
                Anchoring2D(Anchoring.FarOutside, Anchoring.FarOutside)
            )

            return DockingLayouter(lifetime, anchoringRect, anchoringArea, project)
        }

    }

    override fun showPopupMenu(editor: EditorEx, highlighterId: Long) {
        LOG.trace("Executing inlay hint popup menu. Highlighter ID: $highlighterId")

        // Throws if the editor has no project, because the popup and the layouter both need one.
        val project = editor.project!!

        // This resolves to the companion's inherited overload, selected by its different parameter
        // list rather than by recursion into this override.
        showPopupMenu(
            project,
            editor,
            listOf(ReSharperInlayHintPopupMenuModelFactory(highlighterId)),
            { createLayouterSource(project) },
        )
    }

    override fun executeQuickAction(editor: EditorEx, highlighterId: Long) {
        // Editors without an interaction model get null here, and the request is then only traced
        // and dropped.
        val interactionModel = HintInlayHighlighterMarkupExtension.getInteractionModel(editor)
        if (interactionModel == null) {
            LOG.trace("Inlay hint quick action execution failed. Interaction model wasn't found. Highlighter ID: $highlighterId")
            return
        }

        LOG.trace("Executing inlay hint quick action. Highlighter ID: $highlighterId")
        // Subscribers to this signal receive the highlighter id and carry out the quick action
        // themselves.
        interactionModel.inlayHintQuickActionRequested.fire(highlighterId)
    }
}
