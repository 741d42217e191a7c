// Stand-in for the host platform's CompletionProcess: a running completion.
package com.intellij.codeInsight.completion

interface CompletionProcess {
  val isAutopopupCompletion: Boolean
}
