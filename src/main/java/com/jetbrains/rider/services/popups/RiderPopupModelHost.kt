/*
 * Shows popup menus that arrive over the protocol. showPopup opens a nested lifetime inside
 * RiderModalPopupCookie.using, then waits for the focused component's data context, then waits
 * once for the menu items. Only after both does doShowPopup build a PopupViewModel and pass it to
 * PopupMenus. One LifetimeDefinition and one ActionCallback are threaded through every step.
 * Ending that lifetime removes the popup's id from popupInteractionModel.popups and completes the
 * callback. The placement of the popup is picked from the kind of window context in the model, and
 * HackLayouterSource is the fallback when no editor or anchor component can be resolved.
 */
package com.jetbrains.rider.services.popups

import com.intellij.ide.DataManager
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.ActionCallback
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.application
import com.jetbrains.ide.model.popups.ButtonCollection
import com.jetbrains.ide.model.popups.PopupInteractionModel
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdEditorOffsetPopupWindowContext
import com.jetbrains.ide.model.popups.RdFrontendComponentWindowContext
import com.jetbrains.ide.model.popups.RdGutterMarkPopupWindowContext
import com.jetbrains.ide.model.popups.RdMainWindowCenteredPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.popupInteractionModel
import com.jetbrains.rd.ide.model.RdEditorScreenPositionPopupWindowContext
import com.jetbrains.rd.ui.bindable.wrap
import com.jetbrains.rd.util.getThrowableText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.plusAssign
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import com.jetbrains.rider.editors.RiderBackendInteractionHelper
import com.jetbrains.rider.intentions.altEnter.ReSharperPopupModel
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.services.popups.nova.PopupMenus
import com.jetbrains.rider.services.popups.nova.PopupViewModel
import com.jetbrains.rider.services.popups.nova.impl.ProtocolProxySearchHost
import com.jetbrains.rider.services.popups.nova.impl.RiderModalPopupCookie
import com.jetbrains.rider.services.popups.nova.impl.RiderToolbarButtonsGroup
import com.jetbrains.rider.services.popups.nova.layouter.Anchoring
import com.jetbrains.rider.services.popups.nova.layouter.Anchoring2D
import com.jetbrains.rider.services.popups.nova.layouter.AnchoringRect
import com.jetbrains.rider.services.popups.nova.layouter.DockingLayouter
import com.jetbrains.rider.services.popups.nova.layouter.EditorAnchoringRect
import com.jetbrains.rider.services.popups.nova.layouter.EditorPositionLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.FixedPositionLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.GutterMarkMenuLayoter
import com.jetbrains.rider.services.popups.nova.layouter.HackLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.MainWindowLayouter
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouter
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.SimplePopupLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.StaticAnchoringRect
import com.jetbrains.rider.util.idea.caret
import com.jetbrains.rider.util.idea.editor

import java.awt.Point

import javax.swing.JComponent
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class RiderPopupModelHost(project: Project) : FrontendPopupModelHost(project) {
    companion object {

        /**
         * Resolves the one instance per project through the project's service container.
         */
        fun getInstance(project: Project): RiderPopupModelHost = project.service()

        private val LOG = Logger.getInstance(RiderPopupModelHost::class.java)


    }

    /**
     * Entry point for one popup request, keyed by identity. The model's modal flag and the nested
     * definition are handed to RiderModalPopupCookie.using, which wraps the rest of the work.
     */
    public override fun showPopup(identity: Int, lifetime: Lifetime, rdPopupModel: RdPopupMenuModel, interactionModel: PopupInteractionModel) {
        if (LOG.isDebugEnabled) {
            LOG.debug("View popup model with id = $identity")
        }
        // A nested lifetime lets a cancelled or failed popup be terminated without ending the
        // caller's lifetime.
        val ltDefinition = lifetime.createNested()
        RiderModalPopupCookie.using(rdPopupModel.modal, project.protocol, ltDefinition) {
            showPopupDeferred(ltDefinition, identity, rdPopupModel, interactionModel)
        }
    }

    /**
     * Registers cleanup first, so that every later exit path, including the error branch, removes
     * the popup from the shared model.
     */
    private fun showPopupDeferred(
        ltDefinition: LifetimeDefinition,
        id: Int,
        rdPopupModel: RdPopupMenuModel,
        popupInteractionModel: PopupInteractionModel
    ) {
        // Marked done on removal, on focus failure, and from the finally block of
        // showPopupWhenItemsReady, so it completes whichever path ends the popup.
        val promiseDone = ActionCallback()
        ltDefinition.lifetime += {
            LOG.removePopupModel(popupInteractionModel,id,promiseDone)

        }
        if (LOG.isTraceEnabled) {
            LOG.trace("Getting data context from focused component")
        }
        // The data context is fetched asynchronously. On error the popup is terminated at once,
        // which also runs the removal registered above.
        DataManager.getInstance().dataContextFromFocusAsync.onSuccess {
            LOG.onDataContextReady(rdPopupModel, ltDefinition, this, promiseDone, id, it)
        }.onError { error ->
            LOG.error("focus req is cancelled")
            ltDefinition.terminate()
            promiseDone.setDone()
        }
    }

    /**
     * Builds the view model, bridges the protocol items into it, chooses a layouter source, binds
     * the toolbar and search, and finally shows the popup. Everything is bound to definition's
     * lifetime.
     */
    fun doShowPopup(
        dataContext: DataContext,
        definition: LifetimeDefinition,
        rdPopupModel: RdPopupMenuModel,
    ) {

        val viewHost = PopupMenus.getInstance()
        val ltIde = definition.lifetime

        val model = PopupViewModel(definition, project, null)
        val ide = IdeBackend.getInstance(project)
        val bridge = ReSharperPopupModel(project, dataContext.editor, ide, definition, rdPopupModel)
        // Items from the bridge keep flowing into model.itemKeys until ltIde ends, so later
        // protocol updates reach the visible list.
        bridge.items.flowInto(ltIde, model.itemKeys)
        bridge.attachTo(ltIde, model)

        val base = rdPopupModel.context

        // For example, a RdDefaultPopupWindowContext with an editor and a caret at offset 42 gives
        // createEditorLayouterSource(ltIde, editor, 42). If the editor or the caret is missing, it
        // gives HackLayouterSource.
        model.popupLayouterSource = when (base) {
            is RdDefaultPopupWindowContext -> {
                val editor = dataContext.editor
                val caret = dataContext.caret
                if (editor == null || caret == null)
                    HackLayouterSource(dataContext)
                else
                    createEditorLayouterSource(ltIde, editor, caret.offset)
            }
            is RdEditorOffsetPopupWindowContext -> {
                val editor = dataContext.editor
                if (editor == null)
                    HackLayouterSource(dataContext)
                else
                    createEditorLayouterSource(ltIde, editor, base.editorOffset)
            }
            is RdEditorScreenPositionPopupWindowContext -> {
                // A textControlId that is absent or does not resolve to an editor falls back to
                // the data context's editor.
                val editor = base.textControlId?.let { it.toEditor() ?: dataContext.editor } ?: dataContext.editor
                if (editor == null) HackLayouterSource(dataContext)
                else EditorPositionLayouterSource(RelativePoint(editor.contentComponent, Point(base.x, base.y)))
            }
            is RdMainWindowCenteredPopupWindowContext -> {
                MainWindowLayouter.getInstance(project).centeredSource
            }
            is RdGutterMarkPopupWindowContext -> {
                // Requires an EditorEx. The active editor is tried first, then an inactive one;
                // any other Editor type yields null through the as? cast.
                val editor = CommonDataKeys.EDITOR.getData(dataContext) as? EditorEx ?:
                             CommonDataKeys.EDITOR_EVEN_IF_INACTIVE.getData(dataContext) as? EditorEx
                if (editor == null) HackLayouterSource(dataContext)
                else GutterMarkMenuLayoter.getInstance(project).createLayouterSourceFromDocOffset(editor, base.docOffset)
            }
            is RdFrontendComponentWindowContext -> {
                createLayouterSource(ltIde, dataContext, base.id)
            }
            else -> throw IllegalArgumentException("Unexpected ${base.javaClass.name} type of context.")
        }

        val toolbar = rdPopupModel.toolbar
        // A null caption stays null; a non-null one is wrapped before it is stored in the model.
        toolbar.caption.flowInto(ltIde, model.caption) { it?.run(::wrap) }
        toolbar.buttons.flowInto(ltIde, model.buttonToolbar, ::toToolbarGroup)
        // With protocol search enabled, filtering goes through rdPopupModel.filter instead of the
        // list's own search host.
        if (rdPopupModel.useProtocolSearch) {
            model.listModel.searchHost = ProtocolProxySearchHost(ltIde, rdPopupModel.filter)
        }

        // Non-gutter popups are shown right away. In unit test mode they wait until isPrepared
        // becomes true, and nothing is shown if the lifetime ends first.
        if (base !is RdGutterMarkPopupWindowContext) {
            if (application.isUnitTestMode) {
                rdPopupModel.isPrepared.whenTrue(ltIde) {
                    viewHost.show(model)
                }
            } else {
                viewHost.show(model)
            }
            return
        }

        // Gutter-mark popups sync from the backend under definition before being shown. Otherwise
        // the show logic matches the branch above.
        RiderBackendInteractionHelper.getInstance(project).syncFromBackend(definition)

        if (application.isUnitTestMode) {
            rdPopupModel.isPrepared.whenTrue(ltIde) {
                viewHost.show(model)
            }
        } else {
            viewHost.show(model)
        }
    }

    /**
     * Creating the layouter is deferred. The lambda receives the layouter's own lifetime as er,
     * while lt stays the caller's lifetime.
     */
    private fun createEditorLayouterSource(lt: Lifetime, editor: Editor, offset: Int):SimplePopupLayouterSource {
        return SimplePopupLayouterSource({ er -> createEditorLayouter(offset, editor, lt, this, er) }, "EditorLayouter")
    }

    private fun createLayouterSource(lifetime: Lifetime, dataContext: DataContext, id: String): PopupLayouterSource  {
        // The match ignores case, so "solutionviewtree" also takes this branch. The popup is
        // pinned at the location PopupFactoryImpl guesses for the current project view tree.
        if (id.equals("SolutionViewTree", true)) {
            val component = ProjectView.getInstance(project).currentProjectViewPane.getTree()
            val fixedPoint = PopupFactoryImpl.getInstance().guessBestPopupLocation(component)
            return FixedPositionLayouterSource(project, fixedPoint, null)
        }

        // An id that gives no anchor component falls back to placement from the data context.
        val anchorComponent = tryTakeAnchorComponent(id) ?: return HackLayouterSource(dataContext)

        return SimplePopupLayouterSource({ er -> createComponentLayouter(lifetime, anchorComponent, this, er) }, "FrontendComponentLayouter")
    }

    /**
     * A startup activity that subscribes the host to the protocol's popup model. It does nothing
     * in a headless environment unless unit test mode is on.
     */
    class SubscriptionActivity : ProjectActivity {
        override suspend fun execute(project: Project) {
            if (ApplicationManager.getApplication().isHeadlessEnvironment
                && !ApplicationManager.getApplication().isUnitTestMode) return


            val popupModelHost = RiderPopupModelHost.getInstance(project)
            val model = project.protocol.popupInteractionModel

            // The closure gets the protocol model and the host and runs on the EDT.
            withContext(Dispatchers.EDT, RiderPopupModelHostSubscriptionActivityExecuteClosure2(model, popupModelHost))
        }
    }
}

/**
 * Written as a Logger extension so it can log without an explicit logger argument. The isProcessed
 * check keeps the callback from being completed again when an earlier path already did it.
 */
private fun Logger.removePopupModel(
    popupInteractionModel: PopupInteractionModel,
    id: Int,
    promiseDone: ActionCallback
) {
    if (isDebugEnabled) {
        debug("Remove popup model with id = $id")
    }
    popupInteractionModel.popups.remove(id)
    if (!promiseDone.isProcessed) promiseDone.setDone()
}

private fun Logger.onDataContextReady(
    rdPopupModel: RdPopupMenuModel,
    ltDefinition: LifetimeDefinition,
    host: RiderPopupModelHost,
    promiseDone: ActionCallback,
    id: Int,
    dataContext: DataContext?
) {
    // Fires only on the first value of items and only while the lifetime is alive. If the lifetime
    // ends first, the popup is never shown.
    rdPopupModel.items.adviseOnce(ltDefinition.lifetime) {
        showPopupWhenItemsReady(host, rdPopupModel, ltDefinition, dataContext, promiseDone, id)
    }
}

/**
 * Runs on the dispatch thread. It drops stale requests, shows the popup, and turns any failure
 * into termination of the lifetime.
 */
private fun Logger.showPopupWhenItemsReady(
    host: RiderPopupModelHost,
    rdPopupModel: RdPopupMenuModel,
    ltDefinition: LifetimeDefinition,
    it: DataContext?,
    promiseDone: ActionCallback,
    id: Int,
) {
    try {
        application.assertIsDispatchThread()
        // If the UI context changed since the backend stamped the request, the popup is cancelled.
        // The return still passes through finally, so promiseDone is completed.
        if (!UiContextManager.getInstance(host.project).isActualValues(rdPopupModel.timestamps)) {
            if (isDebugEnabled) {
                debug("Cancel show popup with id = $id. UI context was changed.")
            }
            ltDefinition.terminate(true)
            return
        }

        if (isTraceEnabled) {
            trace("Showing popup with id = $id and stack: ${Throwable().getThrowableText()}")
        }

        // A null data context throws here and ends in the catch block, which logs the error and
        // terminates the lifetime.
        host.doShowPopup(it!!, ltDefinition, rdPopupModel)
    } catch (e: Throwable) {
        error(e)
        ltDefinition.terminate()
    } finally {
        // Runs on success, failure and early return alike. Completion is queued on the Swing event
        // queue rather than done inline.
        SwingUtilities.invokeLater(promiseDone.createSetDoneRunnable())
    }
}

/**
 * Wraps the protocol button collection as an action group for the popup's toolbar.
 */
private fun toToolbarGroup(it: ButtonCollection): ActionGroup = RiderToolbarButtonsGroup(it.buttons)

// The anchoring rect follows the layouter's lifetime, the layouter itself the caller's one
private fun createEditorLayouter(
    offset: Int,
    editor: Editor,
    lifetime: Lifetime,
    host: RiderPopupModelHost,
    layouterLifetime: Lifetime
): PopupLayouter {
    val rect: AnchoringRect = EditorAnchoringRect.createSmartClipRect(layouterLifetime, offset, editor)
    // Lists all four pairs of NearInside or FarInside with FarOutside or NearOutside. The
    // component layouter below uses only the two NearInside pairs.
    return DockingLayouter(
        lifetime,
        rect,
        listOf(
            Anchoring2D(Anchoring.NearInside, Anchoring.FarOutside),
            Anchoring2D(Anchoring.NearInside, Anchoring.NearOutside),
            Anchoring2D(Anchoring.FarInside, Anchoring.FarOutside),
            Anchoring2D(Anchoring.FarInside, Anchoring.NearOutside)
        ),
        host.project
    )
}

private fun createComponentLayouter(
    lifetime: Lifetime,
    component: JComponent,
    host: RiderPopupModelHost,
    layouterLifetime: Lifetime
): PopupLayouter {
    // The rect is built from the component alone, with no lifetime argument, unlike the editor
    // rect, which is tied to layouterLifetime.
    val rect: AnchoringRect = StaticAnchoringRect.fromComponent(component)
    return DockingLayouter(
        lifetime,
        rect,
        listOf(
            Anchoring2D(Anchoring.NearInside, Anchoring.FarOutside),
            Anchoring2D(Anchoring.NearInside, Anchoring.NearOutside)
        ),
        host.project
    )
}
