package com.jetbrains.rider.refactorings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rider.document.FrontendCommandsHost
import com.jetbrains.rider.model.refactorings.RefactoringInteraction
import com.jetbrains.rider.model.refactorings.WizardForm
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent

/**
 * One page of a refactoring wizard, shown (later, on the UI thread) as soon as it is made: OK is Next, or
 * Finish on the last page; Back and Next go to the backend, which answers with the next form. The dialog
 * closes without telling the backend when [lifetime] ends, as it does when the form is replaced.
 */
class RefactoringWizardDialog(
  private val lifetime: LifetimeDefinition,
  pageFactory: RefactoringPageFactory,
  private val interaction: RefactoringInteraction,
  private val form: WizardForm,
  project: Project,
  @Suppress("UNUSED_PARAMETER") commandsHost: FrontendCommandsHost
) : DialogWrapper(project, true) {
  private val page = pageFactory.createPage(lifetime, form.page, project)

  init {
    title = interaction.title
    getOKAction().putValue(Action.NAME, RdClientDotnetBundle.message(if (form.isLastPage) "RefactoringWizardDialog.finish" else "RefactoringWizardDialog.next"))
    init()
    lifetime.onTermination { close(CANCEL_EXIT_CODE) }
    ApplicationManager.getApplication().invokeLater { if (lifetime.isAlive) show() }
  }

  override fun createCenterPanel(): JComponent = page as? JComponent ?: page.getFocusableComponent()

  override fun getPreferredFocusedComponent(): JComponent = page.getFocusableComponent()

  override fun createLeftSideActions(): Array<Action> {
    if (!form.canGoBack) return emptyArray()
    return arrayOf(object : DialogWrapperAction(RdClientDotnetBundle.message("RefactoringWizardDialog.back")) {
      override fun doAction(e: ActionEvent) {
        close(CANCEL_EXIT_CODE)
        interaction.back.fire(Unit)
      }
    })
  }

  override fun doOKAction() {
    close(OK_EXIT_CODE)
    interaction.next.fire(Unit)
  }

  override fun doCancelAction() {
    close(CANCEL_EXIT_CODE)
    interaction.cancel.fire(Unit)
  }
}
