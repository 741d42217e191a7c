// Stand-in for the host platform's CompletionPhaseListener: told when completion starts or stops running.
package com.intellij.codeInsight.completion

import com.intellij.util.messages.Topic

interface CompletionPhaseListener {
  fun completionPhaseChanged(isCompletionRunning: Boolean)

  companion object {
    @JvmField val TOPIC: Topic<CompletionPhaseListener> = Topic(CompletionPhaseListener::class.java)
  }
}
