// Stand-in for the host platform's CompletionProvider: adds the variants of one kind of place to a completion result.
package com.intellij.codeInsight.completion

import com.intellij.util.ProcessingContext

abstract class CompletionProvider<V : CompletionParameters> {
  protected abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)

  fun addCompletionVariants(parameters: V, context: ProcessingContext, result: CompletionResultSet) =
    addCompletions(parameters, context, result)
}
