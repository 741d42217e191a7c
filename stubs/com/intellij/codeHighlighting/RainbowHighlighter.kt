// Stand-in for the host platform's RainbowHighlighter: the rainbow colours of a scheme, one key per colour index.
package com.intellij.codeHighlighting

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

object RainbowHighlighter {
  private val PALETTE = listOf(Color(0x9b3b6a), Color(0x114d77), Color(0xbc8650), Color(0x005910), Color(0xbc5150))

  /** The key of rainbow colour [colorIndex]; the scheme gets the colour of the palette when it has none for it. */
  @JvmStatic
  fun getRainbowAttrWithLazyCreation(scheme: EditorColorsScheme, colorIndex: Int): TextAttributesKey {
    val key = TextAttributesKey.createTextAttributesKey("RAINBOW_COLOR$colorIndex")
    if (scheme.getAttributes(key) == null) scheme.setAttributes(key, TextAttributes(PALETTE[Math.floorMod(colorIndex, PALETTE.size)], null, 0))
    return key
  }
}
