package com.jetbrains.rider.document

import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rider.editors.EditorSynchronizerWithTypingSession

/** The editor's synchronizer when it syncs with typing sessions (text-buffer mode), else null. */
fun Editor.getEditorSynchronizerWithTypingSession(): EditorSynchronizerWithTypingSession? =
  getEditorSynchronizer() as? EditorSynchronizerWithTypingSession
