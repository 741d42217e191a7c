/*
 * Puts the model's severities in a combo box, preselects the current one and uses the model's
 * title. After the dialog closes, result pairs the selected item with the model's inspection id.
 */
package com.jetbrains.rider.settings.dialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogModel
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogResultModel
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Asks which severity the backend's inspection is to have; [result] is the choice once the user pressed OK. */
class ConfigureSeverityDialog(project: Project, private val model: ShowSeveritySelectionDialogModel) : DialogWrapper(project, false) {
  private val severities = ComboBox(model.severities.toTypedArray())

  init {
    title = model.title
    severities.selectedItem = model.currentSeverity
    // Called last, because DialogWrapper.init builds the centre panel, and the title and selection
    // must already be set.
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
    add(JLabel("Severity:"), BorderLayout.WEST)
    add(severities, BorderLayout.CENTER)
  }

  /**
   * Read again on each access, so it reflects the combo box at that moment. A null selection is
   * passed on as null.
   */
  val result: ShowSeveritySelectionDialogResultModel
    get() = ShowSeveritySelectionDialogResultModel(severities.selectedItem as String?, model.inspectionId)
}
