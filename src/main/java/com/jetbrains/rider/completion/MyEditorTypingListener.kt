/*
 * Before a typed character reaches the editor, this may start a basic completion session right
 * away, if preemptive typing-session completion is enabled. The handler stops early unless a
 * project, a RiderDefaultBackend, an editor and a typed handler at the caret are all available. It
 * also stops when the character is a completion terminator or when the editor already has a
 * completion session.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.services.RiderDefaultBackend

internal class MyEditorTypingListener : AnActionListener {
  override fun beforeEditorTyping(c: Char, dataContext: DataContext) {
    if (!isTypingSessionCompletionPreemptivenessEnabled()) return

    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val backend = IdeBackend.tryGetInstance(project) as? RiderDefaultBackend ?: return
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return
    val typedHandler = backend.getTypedHandler(editor, editor.caretModel.offset) ?: return
    // The typed handler decides whether this character ends completion; if it does, no session is
    // started for it.
    val isCompletionTerminator = typedHandler.isCompletionTerminator(editor, c)
    thisLogger().trace("checking beforeEditorTyping heuristics to start completion session right away...")
    val state = getCompletionStateData(editor)
    if (isCompletionTerminator || state.hasSession)
      return
    // The preemptive host must be a FrontendCompletionHost, since ensureCompletionIsRunning is
    // called on it with BASIC completion.
    val host = PreemptiveCompletionHost.getInstance(project) as FrontendCompletionHost
    host.ensureCompletionIsRunning(editor, CompletionType.BASIC, 0)
  }
}
