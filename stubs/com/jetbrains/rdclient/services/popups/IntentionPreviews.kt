// Stand-in for the front-end platform's conversion of the backend's intention previews into the host's.
package com.jetbrains.rdclient.services.popups

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo

/** The preview that shows the text after the change as a file of [fileType]; null when there is no text. */
fun RdIntentionPreviewInfo.toInfo(fileType: FileType): IntentionPreviewInfo? =
  if (textAfter.isEmpty()) null else IntentionPreviewInfo.CustomDiff(fileType, textAfter)
