/*
 * A tree node for one session element that draws the model's styled text parts plus the element's
 * location, and hands navigation to the element. update rebuilds the label from scratch on every
 * call. It reports a change when the new label differs from the previous one, or when the base
 * update reported one.
 */
package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.openapi.util.Comparing
import com.intellij.pom.Navigatable
import com.intellij.psi.NavigatablePsiElement
import com.jetbrains.rd.ui.util.toSimpleTextAttributes

class RiderCallHierarchyNodeDescriptor(
    project: Project,
    parentDescriptor: HierarchyNodeDescriptor?,
    val element: RiderCallHierarchyElement,
    isBase: Boolean
) : HierarchyNodeDescriptor(project, parentDescriptor, element, isBase), Navigatable {

    /**
     * The base result also decides whether the icon is reinstalled.
     */
    override fun update(): Boolean {
        val update = super.update()
        installIcon(update)

        val appearance = myHighlightedText
        myHighlightedText = CompositeAppearance()
        element.elementModel.text.parts.forEach {
            myHighlightedText.ending.addText(it.text, it.toSimpleTextAttributes(myColor))
        }
        // The cast requires psiElement to be a NavigatablePsiElement. The location is added in
        // package-name style, so parts "Foo", ".", "Bar" with location "Lib" render as "Foo.Bar
        // (Lib)".
        val presentation = (psiElement as NavigatablePsiElement).presentation
        presentation?.locationString?.let {
            myHighlightedText.ending.addText(" ($it)", getPackageNameAttributes())
        }
        // Keeps the descriptor's name equal to the plain text of the shown label.
        myName = myHighlightedText.text
        if (!Comparing.equal(myHighlightedText, appearance)) return true
        return update
    }

    override fun navigate(requestFocus: Boolean) {
        element.navigate(requestFocus)
    }

    override fun canNavigate(): Boolean = canNavigateToSource()

    /**
     * Always true, so every node counts as navigable.
     */
    override fun canNavigateToSource(): Boolean = true
}
