/*
 * Shows a call hierarchy whose nodes come from a session model rather than from local source
 * analysis. The browser builds two trees, callers and callees, and gives each a fresh root copied
 * from the target element with an icon for its direction. Both trees are filled through the
 * session's getChildren call. Switching views and refreshing first run the base behaviour, then
 * fire the matching signal on the same session so it follows the direction the user is looking at.
 * Occurrence navigation wraps whichever tree is current in a new navigator on each call.
 */
package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.icons.AllIcons
import com.intellij.ide.OccurenceNavigator
import com.intellij.ide.OccurenceNavigatorSupport
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.util.treeView.AlphaComparator
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.ui.PopupHandler
import com.jetbrains.rider.model.RdCallHierarchySession
import com.jetbrains.rider.model.RdCallHierarchyViewType
import java.text.MessageFormat
import java.util.Comparator
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Action group shown as the right-click menu on both trees.
 */
private const val MENU_ACTION_GROUP = "RiderCallHierarchyPopupMenu"
internal val logger = Logger.getInstance(RiderCallHierarchyBrowser::class.java)

/**
 * sessionModel is the session the trees are built from, and it is the one that receives view and
 * refresh signals.
 */
class RiderCallHierarchyBrowser(project: Project, element: PsiElement, private val sessionModel: RdCallHierarchySession) :
    CallHierarchyBrowserBase(project, element) {

    override fun getElementFromDescriptor(descriptor: HierarchyNodeDescriptor): PsiElement? {
        return descriptor.psiElement
    }

    // For session elements the type name is used as a MessageFormat pattern with the element text
    // as argument {0}, so a pattern "Callers of {0}" with text "Foo.Bar" gives "Callers of
    // Foo.Bar".
    override fun getContentDisplayName(typeName: String, element: PsiElement): String? {
        if (element is RiderCallHierarchyElement)
            return MessageFormat.format(typeName, element.text)
        return super.getContentDisplayName(typeName, element)
    }

    // Each tree is keyed by its type name, and that same name comes back as the type argument of
    // createHierarchyTreeStructure and changeView.
    override fun createTrees(trees: MutableMap<in String, in JTree>) {
        val tree = this.createTree(true)
        PopupHandler.installPopupMenu(tree, MENU_ACTION_GROUP, ActionPlaces.CALL_HIERARCHY_VIEW_POPUP)
        trees.put(getCallerType(), tree)
        val tree2 = this.createTree(true)
        PopupHandler.installPopupMenu(tree2, MENU_ACTION_GROUP, ActionPlaces.CALL_HIERARCHY_VIEW_POPUP)
        trees.put(getCalleeType(), tree2)
    }

    override fun isApplicableElement(element: PsiElement): Boolean {
        return element is RiderCallHierarchyElement
    }

    // The cast assumes the element passed isApplicableElement, and any other type throws here. The
    // root shares the element's session and model; the callee tree gets the Subtypes icon and
    // every other type gets Supertypes. Children are fetched through the browser's own
    // sessionModel, not the element's.
    override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure {
        val element = psiElement as RiderCallHierarchyElement
        val icon = if (type == getCalleeType())
            AllIcons.Hierarchy.Subtypes
        else AllIcons.Hierarchy.Supertypes
        val rootElement = RiderCallHierarchyElement(myProject, element.sessionModel, element.elementModel, icon)
        return RiderCallHierarchyTreeStructure(myProject, sessionModel.getChildren, rootElement)
    }

    override fun getComparator(): Comparator<NodeDescriptor<*>>? {
        return AlphaComparator.getInstance()
    }

    // The base switch runs first, then the session learns which direction is now active.
    override fun changeView(type: String, requestFocus: Boolean) {
        super.changeView(type, requestFocus)
        sessionModel.setViewType.fire(toViewType(type))
    }

    // The local trees are rebuilt first, then the session is told to refresh.
    override fun doRefresh(currentBuilderOnly: Boolean) {
        super.doRefresh(currentBuilderOnly)
        sessionModel.refresh.fire(Unit)
    }

    // Unknown tree names are logged and fall back to Callers rather than failing.
    private fun toViewType(viewType: String): RdCallHierarchyViewType = when (viewType) {
        getCallerType() -> RdCallHierarchyViewType.Callers
        getCalleeType() -> RdCallHierarchyViewType.Callees
        else -> {
            logger.warn("Unexpected hierarchy tree type: $viewType")
            RdCallHierarchyViewType.Callers
        }
    }

    // Adapter for the platform occurrence navigator; nodes whose user object is not a
    // RiderCallHierarchyNodeDescriptor yield no Navigatable.
    private inner class MyOccurenceNavigatorSupport(tree: JTree) : OccurenceNavigatorSupport(tree) {

        override fun getNextOccurenceActionName(): String {
            return getNextOccurenceActionNameImpl()
        }

        override fun getPreviousOccurenceActionName(): String {
            return getPrevOccurenceActionNameImpl()
        }

        override fun createDescriptorForNode(node: DefaultMutableTreeNode): Navigatable? {
            return node.userObject as? RiderCallHierarchyNodeDescriptor
        }
    }

    // A new support object is built over currentTree on every call, so it follows the active view
    // and keeps no navigation state between calls.
    override fun hasNextOccurence(): Boolean {
        val tree = currentTree
        return MyOccurenceNavigatorSupport(tree).hasNextOccurence()
    }

    override fun hasPreviousOccurence(): Boolean {
        val tree = currentTree
        return MyOccurenceNavigatorSupport(tree).hasPreviousOccurence()
    }

    override fun goNextOccurence(): OccurenceNavigator.OccurenceInfo {
        val tree = currentTree
        return MyOccurenceNavigatorSupport(tree).goNextOccurence()
    }

    override fun goPreviousOccurence(): OccurenceNavigator.OccurenceInfo {
        val tree = currentTree
        return MyOccurenceNavigatorSupport(tree).goPreviousOccurence()
    }
}
