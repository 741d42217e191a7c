/*
 * Looks up the frontend typed handler registered for a language under the backend typed handler
 * extension point. The search goes through the language hierarchy and uses the first match. A
 * handler must also report itself available for the file, or for the offset, before it is used.
 */
package com.jetbrains.rider.editorActions

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.rider.platform.LanguageExtensionExtensions
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider
import com.jetbrains.rider.platform.SinglePerLanguageExtension
import kotlin.jvm.JvmStatic

object RiderTypedHandlersSupport : ProtocolLanguageFeatureProvider {
  const val EP_NAME = "com.intellij.backend.typedHandler"

  @JvmStatic
  fun forLanguage(language: Language): FrontendTypedHandler? {
    return LanguageExtensionExtensions.findFirstForHierarchy(extensions, language)
  }

  override fun isAvailable(file: PsiFile): Boolean {
    // A missing handler counts as unavailable.
    return forLanguage(file.language)?.isAvailable(file) == true
  }

  @JvmStatic
  fun getTypeHandler(editor: Editor, offset: Int = editor.caretModel.offset): FrontendTypedHandler? {
    val project = editor.project ?: return null
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val language = PsiUtilBase.getLanguageAtOffset(file, offset)
    return forLanguage(language)?.takeIf { it.isAvailable(file, offset) }
  }

  /**
   * Holds at most one handler per language, read from the extension point named by EP_NAME.
   */
  private val extensions = SinglePerLanguageExtension<FrontendTypedHandler>(EP_NAME)
}
