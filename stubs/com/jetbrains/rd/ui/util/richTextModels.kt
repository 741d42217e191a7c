// Stand-in for the RPC UI layer's conversions of backend rich text: plain text, and a part's text attributes.
package com.jetbrains.rd.ui.util

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RdRichTextPart
import com.jetbrains.rd.ide.model.RichTextModel
import java.awt.Color

fun RichTextModel.toText(): String = parts.joinToString("") { it.text }

/** The part's style bits, in [defaultForeground] when given. */
fun RdRichTextPart.toSimpleTextAttributes(defaultForeground: Color?): SimpleTextAttributes = SimpleTextAttributes(style, defaultForeground)
