/*
 * Maps external attribute names that begin with a fixed rainbow prefix to rainbow text attribute
 * keys, which are created lazily in a color scheme. Both getTextAttributesKey overloads delegate
 * to one resolver: the one-argument form resolves against the global scheme, the other against the
 * scheme it is given. Names without the prefix yield null.
 */
package com.jetbrains.rider.colorSchemes

import com.intellij.codeHighlighting.RainbowHighlighter
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rdclient.highlighting.FrontendHighlighterAttributeCustomizer
import java.util.function.Supplier

class FrontendRainbowHighlighterCustomizer : FrontendHighlighterAttributeCustomizer {
  private val RAINBOW_HIGHLIGHTER_NAME_PREFIX = "ReSharper.RAINBOW_SHARP"

  override fun getTextAttributesKey(externalName: String): TextAttributesKey? {
    // The global scheme is read once per call; the supplier only hands back this captured value.
    val scheme = EditorColorsManager.getInstance().globalScheme
    return resolveRainbowAttributesKey(externalName) { scheme }
  }

  override fun getTextAttributesKey(
    scheme: EditorColorsScheme,
    externalName: String,
    attributeId: String
  ): TextAttributesKey? =
    resolveRainbowAttributesKey(externalName) { scheme }

  // Rainbow attribute names are the prefix followed by the color index.
  private fun resolveRainbowAttributesKey(
    externalName: String,
    getScheme: Supplier<EditorColorsScheme>
  ): TextAttributesKey? {
    if (externalName.startsWith(RAINBOW_HIGHLIGHTER_NAME_PREFIX)) {
      // The text after the prefix becomes the index, e.g. prefix plus "3" gives 3; a suffix that
      // is not a plain integer makes parseInt throw NumberFormatException.
      val colorIndex = Integer.parseInt(
        externalName.substring(
          RAINBOW_HIGHLIGHTER_NAME_PREFIX.length,
          externalName.length
        )
      )

      return RainbowHighlighter.getRainbowAttrWithLazyCreation(getScheme.get(), colorIndex)
    }

    return null
  }
}
