// Stand-in for the host platform's FileEditor and TextEditor: what an open file is shown in; a text editor wraps an Editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor : UserDataHolder, Disposable {
  val file: VirtualFile?
  val name: String
  val isValid: Boolean
}

interface TextEditor : FileEditor {
  val editor: Editor
}
