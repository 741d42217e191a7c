// Stand-in for the RPC client's showing of dialogs the backend describes: an IDE dialog around the view of the content control.
package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeDialogResult
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import javax.swing.JComponent

/** Shows the dialog later on the UI thread; OK and Cancel go back as its result, and the dialog closes when [lifetime] ends. */
fun BeDialog.showDialog(session: ClientAppSession, lifetime: Lifetime) {
  val model = this
  val dialog = object : DialogWrapper(null, true) {
    init {
      title = model.title
      init()
    }

    override fun createCenterPanel(): JComponent = getView(model.content, lifetime)

    override fun doOKAction() {
      super.doOKAction()
      model.result.fire(BeDialogResult.OK)
    }

    override fun doCancelAction() {
      super.doCancelAction()
      model.result.fire(BeDialogResult.Cancel)
    }
  }
  lifetime.onTermination { dialog.close(DialogWrapper.CANCEL_EXIT_CODE) }
  ApplicationManager.getApplication().invokeLater { if (lifetime.isAlive) dialog.show() }
}
