// Stand-in for the host client's undo-history marks of the editor a request comes from.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.editor.Editor

/** A mark of [editor]'s document undo history now. */
fun createResetUndoHistoryToken(editor: Editor): ResetUndoHistoryToken = ResetUndoHistoryToken(editor.document)
