// Stand-in for the host platform's ParameterInfoHandler: shows the parameters of a call (registered per language).
package com.intellij.lang.parameterInfo

import com.intellij.psi.PsiElement

interface ParameterInfoHandler<ParameterOwner : Any, ParameterType : Any> {
  /** The call at the context's offset, with the items to show set on the context; null when there is none. */
  fun findElementForParameterInfo(context: CreateParameterInfoContext): ParameterOwner? = null

  fun showParameterInfo(element: ParameterOwner, context: CreateParameterInfoContext) {}

  fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): ParameterOwner? = null

  fun updateParameterInfo(parameterOwner: ParameterOwner, context: UpdateParameterInfoContext) {}

  fun updateUI(p: ParameterType?, context: ParameterInfoUIContext) {}
}

interface ParameterInfoContext {
  val file: com.intellij.psi.PsiFile
  val offset: Int
  val editor: com.intellij.openapi.editor.Editor
}

interface CreateParameterInfoContext : ParameterInfoContext {
  var itemsToShow: Array<out Any>?

  fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>)
}

interface UpdateParameterInfoContext : ParameterInfoContext {
  val objectsToView: Array<out Any>
  val parameterOwner: PsiElement?

  fun removeHint()
  fun setCurrentParameter(index: Int)
}

interface ParameterInfoUIContext {
  val currentParameterIndex: Int
  val defaultParameterColor: java.awt.Color

  fun setUIComponentEnabled(enabled: Boolean)

  /** Shows [text] with the range [highlightStart, highlightEnd) marked as the current parameter (-1: none). */
  fun setupUIComponentPresentation(text: String, highlightStart: Int, highlightEnd: Int, isDisabled: Boolean, strikeout: Boolean,
                                   isDisabledBeforeHighlight: Boolean, background: java.awt.Color): String
}
