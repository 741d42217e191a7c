/*
 * Hosts a GenerateViewPanel in an IDE dialog and reports the user's choice to the model through
 * the okClicked and cancelClicked signals rather than through the exit code. The dialog closes
 * itself when the given lifetime ends.
 */
package com.jetbrains.rider.refactorings.Pages

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.refactorings.GenerateWindowModel
import com.jetbrains.rider.settings.RdClientDotnetBundle
import javax.swing.JComponent

class GenerateViewDialog(val model: GenerateWindowModel, val lifetime: Lifetime, val project: Project)
    : DialogWrapper(project, false, IdeModalityType.IDE)
{
    companion object {
        private fun closeDialog(dialog: GenerateViewDialog) {
            dialog.close(CANCEL_EXIT_CODE)
        }
    }
    /**
     * This property is declared before the init block, so the panel already exists when init()
     * calls createCenterPanel.
     */
    val myPanel = GenerateViewPanel(model, lifetime, this)

    init {
        init()
        title = RdClientDotnetBundle.message("GenerateViewDialog.title")
        // When the lifetime ends, the dialog closes with the cancel exit code without firing any
        // model signal.
        lifetime.onTermination{ closeDialog(this) }
    }

    override fun createCenterPanel(): JComponent {
        return myPanel
    }

    override fun getPreferredFocusedComponent(): JComponent {
        return myPanel.treeComponent
    }

    override fun doCancelAction() {
        close(CANCEL_EXIT_CODE)
    }

    /**
     * DialogWrapper uses this key to remember the dialog's size and location between openings.
     */
    override fun getDimensionServiceKey(): String {
        return "RiderGenerateDialog"
    }

    override fun doOKAction() {
        model.okClicked.fire()
        close(OK_EXIT_CODE)
    }

    /**
     * Fires cancelClicked when the dialog is disposed without OK (Cancel, or closed otherwise),
     * before the base disposal runs.
     */
    override fun disposeIfNeeded() {
        if (exitCode != OK_EXIT_CODE) model.cancelClicked.fire()
        super.disposeIfNeeded()
    }
}
