package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * A language's say in when backend completion sessions start, restart, survive and end
 * (registered per language at "com.intellij.rider.completion.sessionStrategy").
 */
interface CompletionSessionStrategy {
  /** Whether typing [character] at [offset] after [completionPrefix] restarts completion; null leaves it to others. */
  fun shouldRescheduleCompletion(completionPrefix: String, psiFile: PsiFile, character: Char?, offset: Int): Boolean?

  fun shouldTerminateOnEmptyPrefix(): Boolean

  fun shouldSaveWhenActiveSession(editor: Editor, psiFile: PsiFile, offset: Int): Boolean

  fun shouldForbidCompletion(editor: Editor, type: CompletionType): Boolean

  fun shouldExpectFrontendCompletion(): Boolean

  companion object {
    @JvmField
    val extensions: LanguageExtension<CompletionSessionStrategy> = LanguageExtension("com.intellij.rider.completion.sessionStrategy")
  }
}
