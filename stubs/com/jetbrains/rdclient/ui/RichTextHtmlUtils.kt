// Stand-in for the front-end platform's rich-text helpers: the backend's texts as HTML for Swing components.
package com.jetbrains.rdclient.ui

object RichTextHtmlUtils {
  /** [text] as HTML: the backend's texts here are plain, so its markup characters are escaped. */
  @JvmStatic
  fun highlightAttributedParts(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
