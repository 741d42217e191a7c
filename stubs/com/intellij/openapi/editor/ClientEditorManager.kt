// Stand-in for the host platform's ClientEditorManager: which client an editor belongs to (the id it was made under, else the local one).
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Key

class ClientEditorManager {
  companion object {
    @JvmField
    val CLIENT_ID: Key<ClientId> = Key.create("ClientEditorManager.clientId")

    @JvmStatic
    fun getClientId(editor: Editor): ClientId? = editor.getUserData(CLIENT_ID) ?: ClientId.localId
  }
}
