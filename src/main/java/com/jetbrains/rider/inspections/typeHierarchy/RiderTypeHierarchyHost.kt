/*
 * Bridges type hierarchy sessions from the solution protocol model into the IDE hierarchy panel. A
 * Listener watches the model's sessions map and hands each new session tree to this project
 * service. The service wraps the tree in a root PSI element, looks up a hierarchy provider for it,
 * and opens the panel once the first view reports it is ready. If no provider is found, it removes
 * the session instead. The fire methods send user requests back over the protocol and skip
 * entities that are not bound.
 */
package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.LanguageTypeHierarchy
import com.intellij.ide.hierarchy.actions.BrowseHierarchyActionBase
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rd.ide.model.RdTypeHierarchyTree
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeBuildViewArgs
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeNavigateArgs
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import com.jetbrains.rd.ide.model.TypeHierarchyModel
import com.jetbrains.rd.ide.model.TypeHierarchyViewStyle
import com.jetbrains.rd.ide.model.typeHierarchyModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rider.inspections.typeHierarchy.elements.RiderTypeHierarchyRootElement
import com.jetbrains.rider.projectView.solution

import org.jetbrains.annotations.TestOnly

/**
 * Project-level service, so each project gets one host, obtained through getInstance.
 */
@Service(Service.Level.PROJECT)
class RiderTypeHierarchyHost(private val project: Project) {
    companion object {
        private val logger = Logger.getInstance(RiderTypeHierarchyHost::class.java)
        fun getInstance(project: Project): RiderTypeHierarchyHost = project.service()
    }

    /**
     * Receives the model once per client session; view calls back for every session entry, with a
     * lifetime that lasts as long as that entry stays in the map.
     */
    class Listener : SolutionExtListener<TypeHierarchyModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: TypeHierarchyModel) {
            model.sessions.view(lifetime) { lt, id, tree -> onSessionAdded(session, lt, id, tree) }
        }
        private fun onSessionAdded(session: ClientProjectSession, lt: Lifetime, id: Int, tree: RdTypeHierarchyTree) {
            getInstance(session.project).attachSession(lt, id, tree)
        }
    }

    /**
     * Ties the root element and the panel subscriptions to sessionLifetime, so they stop when the
     * session is removed.
     */
    private fun attachSession(sessionLifetime: Lifetime, sessionId: Int, tree: RdTypeHierarchyTree) {
        logger.debug("New type hierarchy session attached: $sessionId")
        val psiElement = RiderTypeHierarchyRootElement(project, sessionLifetime, sessionId, tree)
        val hierarchyProvider = findHierarchyProvider(psiElement)
        if (hierarchyProvider != null) {
            // Open the hierarchy panel once the first added view reports it is ready
            val reaction = { evt: IViewableMap.Event<TypeHierarchyViewStyle, RdTypeHierarchyTreeView> ->
                evt.newValueOpt!!.isReady.adviseUntil(sessionLifetime) { ready ->
                    if (ready) BrowseHierarchyActionBase.createAndAddToPanel(project, hierarchyProvider, psiElement)
                    ready }}
            // adviseOnce handles only the first views event. adviseUntil then keeps watching
            // isReady until the lambda returns true. For example, false, false, true opens the
            // panel exactly once and then stops listening.
            tree.views.adviseOnce(sessionLifetime, reaction)
        } else {
            logger.debug("Failed to find a hierarchy provider, terminate session $sessionId")
            // Without a provider no panel can show the session, so it is dropped from the model.
            closeSession(sessionId)
        }
    }

    private fun findHierarchyProvider(psiElement: PsiElement): HierarchyProvider? {
        // Answers only the PSI_ELEMENT data key with the root element and returns null for any
        // other key, so the provider lookup sees just this element.
        val getDataCommon = { dataId: String -> if (dataId == CommonDataKeys.PSI_ELEMENT.name) psiElement else null }
        return BrowseHierarchyActionBase.findBestHierarchyProvider(LanguageTypeHierarchy.INSTANCE, psiElement, getDataCommon)
    }

    fun fireBuildView(tree: RdTypeHierarchyTree, viewStyle: TypeHierarchyViewStyle) {
        // Firing on an unbound entity is skipped, so requests made after the session has gone are
        // silently dropped.
        if (tree.isBound) tree.buildView.fire(RdTypeHierarchyTreeBuildViewArgs(viewStyle)) }

    fun fireNavigateTo(view: RdTypeHierarchyTreeView, itemIndex: Int, requestFocus: Boolean) {
        if (view.isBound) view.navigate.fire(RdTypeHierarchyTreeNavigateArgs(itemIndex, requestFocus)) }

    fun fireRefreshSession(sessionId: Int) {
        val tree = project.solution.typeHierarchyModel.sessions[sessionId]
        if (tree != null && tree.isBound) {
            // The refreshing flag is set before the refresh signal fires, so the UI can show the
            // pending state right away.
            tree.isRefreshing.set(true)
            tree.refresh.fire(Unit)
        }
    }

    /**
     * Uses a model-wide signal that carries the session id, not a per-session signal.
     */
    fun fireShowOnDiagram(sessionId: Int) =
        project.solution.typeHierarchyModel.showOnDiagram.fire(sessionId)

    fun closeSession(sessionId: Int) {
        logger.debug("Closing type hierarchy session $sessionId")
        // Removing the entry ends the lifetime given by the sessions view and tears down that
        // session's subscriptions.
        project.solution.typeHierarchyModel.sessions.remove(sessionId)
    }

    @TestOnly
    fun getTypeHierarchyModel(): TypeHierarchyModel =
        project.solution.typeHierarchyModel
}
