/*
 * The center panel's combo box reads and writes the dialog's kind through this property, so the
 * dialog keeps the only copy of the selection.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ui.dsl.builder.MutableProperty
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler

/**
 * Binds the restart dialog's kind combo box to the dialog's kind.
 */
internal class RestartIdeWithAutoBackendProfilingActionPerformedDialogCreateCenterPanelPanelClosure1x1x1x1(
  private val dialog: RestartIdeWithAutoBackendProfilingDialog
) : MutableProperty<DotnetSelfProfiler.SnapshotKind?> {
  override fun get(): DotnetSelfProfiler.SnapshotKind? = dialog.kind
  override fun set(value: DotnetSelfProfiler.SnapshotKind?) {
    // A null value, when nothing is picked, clears the dialog's kind.
    dialog.kind = value
  }
}
