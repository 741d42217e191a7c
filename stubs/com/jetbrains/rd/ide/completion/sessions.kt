// Stand-in for the host client's completion helpers: whether an editor's backend completion session is still at work.
package com.jetbrains.rd.ide.completion

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.SessionState
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rdclient.document.getTextControlModel

/** Whether the editor has a typing-session completion open whose backend has not yet said its items are all there. */
fun Editor.isCompletionSessionExecuting(): Boolean {
  val tuple = getTextControlModel()?.completionModel?.completionSession?.value ?: return false
  val last = tuple.session.lastSessionState
  return last != SessionState.FullItemsPrepared && last != SessionState.ReturnedNull
}
