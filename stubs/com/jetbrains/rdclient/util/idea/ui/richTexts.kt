// Stand-in for the front-end client layer's conversion of the backend's texts into rich texts.
package com.jetbrains.rdclient.util.idea.ui

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ui.util.RichText
import java.awt.Color

/** The text as a rich text of one plain fragment, to be shown over [background]. */
fun String.toRichText(@Suppress("UNUSED_PARAMETER") background: Color? = null): RichText = RichText(this)

/** The backend's styled text as a rich text, a fragment a part in the part's style, to be shown over [background]. */
fun RichTextModel.toRichText(@Suppress("UNUSED_PARAMETER") background: Color? = null): RichText =
  RichText().apply { for (part in parts) append(part.text, SimpleTextAttributes(part.style, null)) }
