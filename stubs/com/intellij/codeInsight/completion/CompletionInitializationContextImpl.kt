// Stand-in for the host platform's CompletionInitializationContextImpl.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * Adds no members; passes every constructor argument unchanged to CompletionInitializationContext.
 */
class CompletionInitializationContextImpl(editor: Editor, caret: Caret, file: PsiFile, completionType: CompletionType, invocationCount: Int) :
  CompletionInitializationContext(editor, caret, file, completionType, invocationCount)
