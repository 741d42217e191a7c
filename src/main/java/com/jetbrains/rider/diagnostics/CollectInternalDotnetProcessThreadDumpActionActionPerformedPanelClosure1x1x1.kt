package com.jetbrains.rider.diagnostics

import com.intellij.ui.dsl.builder.MutableProperty
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo

/**
 * Binds the thread-dump dialog's process combo box to the dialog data's selection.
 */
internal class CollectInternalDotnetProcessThreadDumpActionActionPerformedPanelClosure1x1x1(
  private val data: CollectInternalDotnetProcessThreadDumpActionActionPerformedDataClosure
) : MutableProperty<ProfiledProcessInfo?> {
  override fun get(): ProfiledProcessInfo? = data.selectedInfo
  override fun set(value: ProfiledProcessInfo?) {
    data.selectedInfo = value
  }
}
