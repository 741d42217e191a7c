// Stand-in for the host platform's copy-paste helper of editors: what a copy noted about its selection, and where
// text copied from no selection (a whole line) is pasted.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.util.registry.Registry
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** Where text copied from no selection goes on paste: at the caret, or as a whole line above the caret's line. */
enum class CopiedFromEmptySelectionPasteMode { AT_CARET, ENTIRE_LINE_ABOVE_CARET }

object EditorCopyPasteHelperImpl {
  /** What a copy noted about its carets: whether it copied from no selection. */
  class CopyPasteOptionsTransferableData(val isCopiedFromEmptySelection: Boolean) {
    companion object {
      @JvmField val FLAVOR = DataFlavor(CopyPasteOptionsTransferableData::class.java, "Copy-paste options")

      /** The options [transferable] carries; none noted, a copy of a selection. */
      @JvmStatic
      fun valueFromTransferable(transferable: Transferable): CopyPasteOptionsTransferableData =
        if (transferable.isDataFlavorSupported(FLAVOR)) transferable.getTransferData(FLAVOR) as CopyPasteOptionsTransferableData
        else CopyPasteOptionsTransferableData(false)
    }
  }

  /** The user's choice (registry key editor.paste.line.copied.from.empty.selection.at.caret), a whole line above the caret by default. */
  @JvmStatic
  fun getCopiedFromEmptySelectionPasteMode(): CopiedFromEmptySelectionPasteMode =
    if (Registry.`is`("editor.paste.line.copied.from.empty.selection.at.caret", false)) CopiedFromEmptySelectionPasteMode.AT_CARET
    else CopiedFromEmptySelectionPasteMode.ENTIRE_LINE_ABOVE_CARET
}
