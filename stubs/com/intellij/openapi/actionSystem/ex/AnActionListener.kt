// Stand-in for the host platform's AnActionListener: told on the application's message bus around each action run.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.messages.Topic

interface AnActionListener {
  fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {}

  fun afterActionPerformed(action: AnAction, event: AnActionEvent) {}

  /** Told before [c] typed in an editor is handled. */
  fun beforeEditorTyping(c: Char, dataContext: com.intellij.openapi.actionSystem.DataContext) {}

  companion object {
    @JvmField
    val TOPIC: Topic<AnActionListener> = Topic(AnActionListener::class.java)
  }
}
