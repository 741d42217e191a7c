// Stand-in for the host client's lookup of an editor by its protocol text control id.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.jetbrains.rd.ide.model.TextControlId

/** The open editor bound to this text control, or null when none is. */
fun TextControlId.toEditorOrNull(): Editor? =
  EditorFactory.getInstance().getAllEditors().firstOrNull { it.getUserData(FrontendTextControlHost.textControlKey) == this }

/** The open editor bound to this text control, or null when none is. */
fun TextControlId.toEditor(): Editor? = toEditorOrNull()
