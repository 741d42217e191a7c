package com.jetbrains.rider.diagnostics

import com.intellij.ui.table.JBTable

/** The options table of the backend GC dialog; its selected row is the option the dialog's actions work on. */
class RiderConfigureBackendGcDialogTableClosure(
  private val dialog: RiderConfigureBackendGcDialog,
  model: RiderConfigureBackendGcDialogTableModelClosure
) : JBTable(model) {
  val selectedOption: RiderConfigureBackendGcDialog.OptionDescriptor?
    get() = dialog.knownOptions.getOrNull(selectedRow)
}
