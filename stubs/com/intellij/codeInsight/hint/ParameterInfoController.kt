// Stand-in for the host platform's parameter info: ShowParameterInfoHandler asks the file's handlers for a call at
// the caret; the controller keeps the shown hint, updated from the handler, as text with the current parameter in <b>
// (printed when shown).
package com.intellij.codeInsight.hint

import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.LanguageParameterInfo
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Color

object ShowParameterInfoHandler {
  /** Shows parameter info at the caret of [editor] from the first of [file]'s handlers that finds a call there. */
  @Suppress("UNCHECKED_CAST")
  fun invoke(editor: Editor, file: PsiFile): ParameterInfoController? {
    val offset = editor.caretModel.offset
    for (handler in LanguageParameterInfo.allForLanguageOrAny(file.language) as List<ParameterInfoHandler<Any, Any>>) {
      val context = object : CreateParameterInfoContext {
        override val file = file
        override val offset = offset
        override val editor = editor
        override var itemsToShow: Array<out Any>? = null
        override fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>) {
          ParameterInfoController(editor, file, element, handler as ParameterInfoHandler<Any, Any>, itemsToShow ?: emptyArray())
        }
      }
      val element = handler.findElementForParameterInfo(context) ?: continue
      handler.showParameterInfo(element, context)
      // headless, the hint shown is printed
      ParameterInfoController.existing(editor)?.text?.let { com.intellij.idea.HostConsole.output.println("Parameter info: $it") }
      return ParameterInfoController.existing(editor)
    }
    return null
  }
}

class ParameterInfoController(private val editor: Editor, private val file: PsiFile, private val owner: PsiElement,
                              private val handler: ParameterInfoHandler<Any, Any>, private val items: Array<out Any>) {
  private var currentParameter = -1

  /** The hint's text, one line an item; null once the hint is hidden. */
  @Volatile var text: String? = null
    private set

  init {
    editor.putUserData(KEY, this)
    update()
  }

  /** Asks the handler again at the caret, then renders its items. */
  fun update() {
    val context = object : UpdateParameterInfoContext {
      override val file = this@ParameterInfoController.file
      override val editor = this@ParameterInfoController.editor
      override val offset = editor.caretModel.offset
      override val objectsToView = items
      override val parameterOwner = owner
      override fun removeHint() = hide()
      override fun setCurrentParameter(index: Int) { currentParameter = index }
    }
    handler.updateParameterInfo(owner, context)
    if (editor.getUserData(KEY) !== this) return
    text = items.mapNotNull { item ->
      var line: String? = null
      handler.updateUI(item, object : ParameterInfoUIContext {
        override val currentParameterIndex = currentParameter
        override val defaultParameterColor: Color = Color.WHITE
        override fun setUIComponentEnabled(enabled: Boolean) { if (!enabled) line = null }
        override fun setupUIComponentPresentation(text: String, highlightStart: Int, highlightEnd: Int, isDisabled: Boolean, strikeout: Boolean,
                                                  isDisabledBeforeHighlight: Boolean, background: Color): String =
          (if (highlightStart in 0..highlightEnd && highlightEnd <= text.length)
            text.substring(0, highlightStart) + "<b>" + text.substring(highlightStart, highlightEnd) + "</b>" + text.substring(highlightEnd)
          else text).also { line = it }
      })
      line
    }.joinToString("\n")
  }

  fun hide() {
    text = null
    if (editor.getUserData(KEY) === this) editor.putUserData(KEY, null)
  }

  companion object {
    private val KEY = Key.create<ParameterInfoController>("ParameterInfoController")

    /** The parameter info shown in [editor], if any. */
    @JvmStatic
    fun existing(editor: Editor): ParameterInfoController? = editor.getUserData(KEY)
  }
}
