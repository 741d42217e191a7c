// Stand-in for the front-end client layer's conversion of the backend's texts into rich texts.
package com.jetbrains.rdclient.util.idea.ui

import com.jetbrains.rd.ui.util.RichText
import java.awt.Color

/** The text as a rich text of one plain fragment, to be shown over [background]. */
fun String.toRichText(@Suppress("UNUSED_PARAMETER") background: Color? = null): RichText = RichText(this)
