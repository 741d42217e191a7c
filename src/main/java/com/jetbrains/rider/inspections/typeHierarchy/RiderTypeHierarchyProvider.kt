/*
 * Supplies the IDE hierarchy framework with the browser for type hierarchy sessions.
 * createHierarchyBrowser builds a RiderTypeHierarchyBrowser from the root element that the host
 * creates, using the project's tool window, hierarchy content and file color managers. When a
 * browser is activated, it selects the first view that is available.
 */
package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiElement
import com.intellij.ui.FileColorManager
import com.jetbrains.rider.inspections.typeHierarchy.elements.RiderTypeHierarchyRootElement
import com.jetbrains.rider.util.idea.psiFile

class RiderTypeHierarchyProvider : HierarchyProvider {
    override fun getTarget(dataContext: DataContext): PsiElement? = dataContext.psiFile

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser {
        // The cast throws for any other PSI element, so this provider only works with targets the
        // host creates.
        val psiElement = target as RiderTypeHierarchyRootElement
        val project = psiElement.project
        val manager = ToolWindowManager.getInstance(project)
        val contentManager = HierarchyBrowserManager.getInstance(project).contentManager
        val colorsManager = FileColorManager.getInstance(project)
        return RiderTypeHierarchyBrowser(manager, contentManager, colorsManager, project, psiElement)
    }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {
        // Browsers of other types are ignored.
        if (hierarchyBrowser is RiderTypeHierarchyBrowser) hierarchyBrowser.setFirstAvailableView()
    }
}
