/*
 * Shows a modal dialog with one labelled text field built from an EditTextRequest and seeded with
 * its initial value. A document listener copies every edit into currentValue, so a caller reads
 * the final text from that property after the dialog closes. Only OK and Cancel buttons are
 * offered.
 */
package com.jetbrains.rider.dialog

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rider.model.dialog.EditTextRequest
import com.jetbrains.rider.model.dialog.EditTextRequestValidationRequest
import com.jetbrains.rider.model.dialog.EditTextRequestValidationResponse
import java.awt.BorderLayout
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class EditTextDialogDialog(
  private val request : EditTextRequest,
  @Suppress("UNUSED")
  private val validateCurrentText: IRdCall<EditTextRequestValidationRequest, EditTextRequestValidationResponse>
) : DialogWrapper(true) {
  /**
   * Declared before the init block, so it is already set when init() calls createCenterPanel;
   * moving it below would leave it unset there.
   */
  var currentValue = request.initialValue

  init {
    title = request.title
    init()

    // allow protocol to pump when a modal dialog is shown
    IPermittedModalities.getInstance().allowPumpProtocolForComponent(window, disposable)
  }

  override fun createCenterPanel(): JComponent {
    val panel = JPanel()
    panel.layout = BorderLayout()
    panel.border = JBUI.Borders.empty(3)
    val label = JLabel(request.label)
    label.border = JBUI.Borders.empty(0, 0, 2, 2)
    // BEFORE_LINE_BEGINS puts the label at the leading edge, and the text field fills the center.
    panel.add(label, BorderLayout.BEFORE_LINE_BEGINS)

    val valueEditor = JTextField()
    valueEditor.text = currentValue
    // Every insert, remove or attribute change overwrites currentValue with the field's whole
    // text.
    valueEditor.document.addDocumentListener(object : DocumentListener {
      override fun changedUpdate(e: DocumentEvent) = fire()
      override fun insertUpdate(e: DocumentEvent) = fire()
      override fun removeUpdate(e: DocumentEvent) = fire()
      fun fire() {
        currentValue = valueEditor.text
      }
    })
    panel.add(valueEditor)
    return panel
  }

  override fun createActions(): Array<Action> {
    return arrayOf(okAction, cancelAction)
  }

  override fun doOKAction() {
    val request = request
    super.doOKAction()
  }

  override fun doCancelAction() {
    val request = request
    super.doCancelAction()
  }
}
