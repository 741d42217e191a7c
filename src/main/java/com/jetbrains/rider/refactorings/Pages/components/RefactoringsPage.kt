/*
 * Builds the Swing panel for one refactoring page: an HTML title label on top and, below it, the
 * view that ViewRegistry creates for the page's content model, stretched to fill the rest. The
 * view's enabled flag follows the model's enabled property for the given lifetime. The first
 * focusable control inside the view is found once at construction and returned as the page's focus
 * target.
 */
package com.jetbrains.rider.refactorings.Pages.components

import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.ui.bindable.findFirstFocusableControl
import com.jetbrains.rd.ui.bindable.views.utils.BeComponents
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.util.wrapInHtml
import com.jetbrains.rider.model.refactorings.BeRefactoringsPage
import com.jetbrains.rider.refactorings.Pages.IRefactoringPage
import net.miginfocom.swing.MigLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class RefactoringsPage constructor(lifetime: Lifetime, page: BeRefactoringsPage, project: Project) :
  JPanel(MigLayout("fill, novisualpadding, insets 0, hidemode 2", "", "[pref!]12[]10")),
  IRefactoringPage {
  private val firstFocusableComponent: JComponent

  init {
    val titlePanel = JPanel(MigLayout(BeComponents.defaultMigLayoutString.replace("insets 0", "insets 4 0 12 4") ,"", "[pref!]"))

    // A description that does not start like a sentence is shown after the title
    fun wrap(str: String) : String {
      // For example, with title "Move" and description "moves the type", the label reads "Move
      // moves the type". A description that has optional leading whitespace, then an uppercase
      // letter and at least one more character is shown unchanged.
      val needPrefixBySpace = !str.matches("""^\s*[A-Z].+""".toRegex())
      return if (needPrefixBySpace) page.title + " " + str else if (str.isBlank()) page.title else str
    }

    titlePanel.add(JLabel().apply {
      isFocusable = false
      // A zero minimum size lets the layout shrink the label below its text width instead of
      // widening the whole page.
      minimumSize = JBUI.size(0, 0)
      text = wrapInHtml(wrap(page.description))
    }, "grow")
    add(titlePanel, "wrap")

    val vm = page.content
    val view = ViewRegistry.getInstance().getView(vm, lifetime)

    // Only the view component itself is toggled, not its children, and this stops when the
    // lifetime ends.
    vm.enabled.advise(lifetime){
        setComponentEnabled(view, it)
    }
    view.revalidate()
    add(view, "grow, push")
    view.revalidate()
    // Falls back to the view itself when it holds no focusable control.
    firstFocusableComponent = findFirstFocusableControl(view) ?: view
    revalidate()
  }

    override fun isVerticallyStretchable(): Boolean {
      return true
    }

    override fun isHorizontallyStretchable(): Boolean {
      return true
    }

    override fun getFocusableComponent(): JComponent {
      return firstFocusableComponent
  }

    private fun setComponentEnabled(component: JComponent, enabled: Boolean) {
    component.isEnabled = enabled
  }
}
