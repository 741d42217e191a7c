package com.jetbrains.rider.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.AbstractSandboxInfo
import com.jetbrains.rider.editors.sandboxes.SandboxManager

/** The sandbox info this document was marked with, null for a document of a file. */
val Document.sandBoxInfo: AbstractSandboxInfo?
  get() = SandboxManager.getInstanceOrNull()?.getSandboxInfo(this)

val Document.isSandbox: Boolean
  get() = sandBoxInfo != null
