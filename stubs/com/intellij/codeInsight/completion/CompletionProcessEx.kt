// Stand-in for the host platform's CompletionProcessEx: a running completion with its editor, caret and disposables.
package com.intellij.codeInsight.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

interface CompletionProcessEx : CompletionProcess {
  val project: Project
  val editor: Editor
  val caret: Caret

  /** Disposes the child made by [child] together with this completion. */
  fun registerChildDisposable(child: () -> Disposable)
}
