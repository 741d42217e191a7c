// Stand-in for the front-end client layer's customizers of highlighter attributes (extension point
// com.intellij.rdclient.highlighterAttributeCustomizer): they map backend attribute ids to keys of the colour scheme.
package com.jetbrains.rdclient.highlighting

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName

interface FrontendHighlighterAttributeCustomizer {
  /** The key for a backend attribute's external name; null when this customizer does not handle it. */
  fun getTextAttributesKey(externalName: String): TextAttributesKey?

  fun getTextAttributesKey(scheme: EditorColorsScheme, externalName: String, attributeId: String): TextAttributesKey?

  companion object {
    val EP_NAME = ExtensionPointName<FrontendHighlighterAttributeCustomizer>("com.intellij.rdclient.highlighterAttributeCustomizer")

    /** The global scheme's attributes of the key a customizer gives for [key]'s name; null when none handles it. */
    fun getTextAttributes(key: TextAttributesKey): TextAttributes? {
      val scheme = EditorColorsManager.getInstance().globalScheme
      val customized = EP_NAME.extensionList.firstNotNullOfOrNull { it.getTextAttributesKey(scheme, key.externalName, key.externalName) }
      return customized?.let { scheme.getAttributes(it) }
    }
  }
}
