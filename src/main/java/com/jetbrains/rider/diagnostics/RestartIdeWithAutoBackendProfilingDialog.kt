/*
 * Provides a small dialog with one combo box for picking the profiling snapshot kind, including a
 * null entry meaning disabled. The chosen value is read from kind after showAndGet returns true.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler
import com.jetbrains.rider.settings.RdClientDotnetBundle

import javax.swing.JComponent
import javax.swing.JLabel

internal class RestartIdeWithAutoBackendProfilingDialog(project: Project?) : DialogWrapper(project) {
  /**
   * Starts at Sampling, so that entry is preselected. Null means profiling is disabled.
   */
  var kind: DotnetSelfProfiler.SnapshotKind? = DotnetSelfProfiler.SnapshotKind.Sampling

  init {
    title = RdClientDotnetBundle.message("action.RestartIdeWithAutoBackendProfiling.text")
    // DialogWrapper.init builds the UI through createCenterPanel, so it must run after the
    // constructor has set up the dialog.
    init()
  }

  override fun createCenterPanel(): JComponent {
    return panel { buildPanel(this) }
  }

  private fun buildPanel(panel: Panel) {
    panel.row(RdClientDotnetBundle.message("dialog.self.profiling.type")) {
      addKindComboBox(this)
    }
  }

  private fun addKindComboBox(row: Row) {
    // The null entry comes first and stands for the disabled option. The others are shown in this
    // fixed order.
    val items = listOf(null, DotnetSelfProfiler.SnapshotKind.Timeline, DotnetSelfProfiler.SnapshotKind.Sampling, DotnetSelfProfiler.SnapshotKind.Tracing)
    row.comboBox(
      items,
      renderer = { list, kind, index, isSelected, cellHasFocus ->
        when (kind) {
          // Null has no toString to show, so it gets the bundled disabled label. Every other kind
          // is shown by its toString.
          null -> JLabel(RdClientDotnetBundle.message("dialog.self.profiling.type.disabled"))
          else -> JLabel(kind.toString())
        }
      }
    ).bindItem(RestartIdeWithAutoBackendProfilingActionPerformedDialogCreateCenterPanelPanelClosure1x1x1x1(this))
  }
}
