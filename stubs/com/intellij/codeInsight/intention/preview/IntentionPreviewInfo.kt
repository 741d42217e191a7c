// Stand-in for the host platform's IntentionPreviewInfo: what the preview of an intention shows.
package com.intellij.codeInsight.intention.preview

import com.intellij.openapi.fileTypes.FileType

sealed class IntentionPreviewInfo {
  /** No preview. */
  object Empty : IntentionPreviewInfo()

  /** The text after the change, in a file of [fileType]. */
  class CustomDiff(val fileType: FileType, val modifiedText: String) : IntentionPreviewInfo()

  companion object {
    @JvmField val EMPTY: IntentionPreviewInfo = Empty
  }
}
