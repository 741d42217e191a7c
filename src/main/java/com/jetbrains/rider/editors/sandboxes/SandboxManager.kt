package com.jetbrains.rider.editors.sandboxes

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.AbstractSandboxInfo

/** Marks editors and documents as sandboxes (text shown in place of a file, such as a diff side) and tells their info. */
interface SandboxManager {
  fun markAsSandbox(editor: Editor, info: AbstractSandboxInfo)
  fun markAsSandbox(document: Document, info: AbstractSandboxInfo)
  fun getSandboxInfo(document: Document): AbstractSandboxInfo?

  companion object {
    fun getInstance(): SandboxManager = service()

    /** The registered manager, null while none is registered. */
    fun getInstanceOrNull(): SandboxManager? = ApplicationManager.getApplication().getService(SandboxManager::class.java)
  }
}
