// Stand-in for the host platform's PreviewHandler: the preview of the item selected in an intention popup, printed on
// the host console in this headless host.
package com.intellij.codeInsight.intention.impl.preview

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.idea.HostConsole
import com.intellij.openapi.project.Project
import com.intellij.ui.popup.list.ListPopupImpl

class PreviewHandler<T>(
  @Suppress("UNUSED_PARAMETER") project: Project,
  private val popup: ListPopupImpl,
  private val itemClass: Class<T>,
  private val previewFunction: (T) -> IntentionPreviewInfo
) {
  /** Shows the preview of the item selected now. */
  fun showInitially() {
    val selected = popup.list.selectedValue
    if (!itemClass.isInstance(selected)) return
    when (val info = previewFunction(itemClass.cast(selected))) {
      is IntentionPreviewInfo.CustomDiff -> HostConsole.output.println("[preview]\n${info.modifiedText}")
      else -> HostConsole.output.println("[preview] none")
    }
  }
}
