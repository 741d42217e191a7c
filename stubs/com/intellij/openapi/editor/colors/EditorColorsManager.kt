// Stand-in for the host platform's EditorColorsManager: the colour schemes by name and the global one; setting the
// global scheme tells the EditorColorsListener topic.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

open class EditorColorsManager {
  private val schemes = ConcurrentHashMap<String, EditorColorsScheme>()

  @Volatile
  private var global: EditorColorsScheme = getScheme(DEFAULT_SCHEME_NAME)

  /** The scheme of [name], made empty the first time it is asked for. */
  fun getScheme(name: String): EditorColorsScheme = schemes.computeIfAbsent(name) { SchemeImpl(it) }

  /** The names of the host's schemes and of those made since. */
  val schemeNames: List<String> get() = (listOf(DEFAULT_SCHEME_NAME, DARCULA_SCHEME_NAME) + schemes.keys).distinct()

  var globalScheme: EditorColorsScheme
    get() = global
    set(value) {
      schemes[value.name] = value
      global = value
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).globalSchemeChange(value)
    }

  private class SchemeImpl(private val name: String) : EditorColorsScheme {
    private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()
    init {
      // the default scheme colours the type names the backend marks
      if (name == DEFAULT_SCHEME_NAME) attributes[TextAttributesKey.createTextAttributesKey("ReSharper Class Identifier")] = TextAttributes(java.awt.Color(0x20, 0x99, 0x9D), null, 0)
      // the dark scheme colours them its own way
      if (name == DARCULA_SCHEME_NAME) attributes[TextAttributesKey.createTextAttributesKey("ReSharper Class Identifier")] = TextAttributes(java.awt.Color(0xC1, 0x91, 0xFF), null, 0)
    }
    override fun getName() = name
    override fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]
    override fun setAttributes(key: TextAttributesKey, attributes: TextAttributes) {
      this.attributes[key] = attributes
    }
  }

  companion object {
    const val DEFAULT_SCHEME_NAME = "Default"
    const val DARCULA_SCHEME_NAME = "Darcula"

    @JvmField
    val TOPIC: Topic<EditorColorsListener> = Topic(EditorColorsListener::class.java)

    private val ourInstance by lazy { EditorColorsManager() }

    @JvmStatic
    fun getInstance(): EditorColorsManager = ourInstance
  }
}
