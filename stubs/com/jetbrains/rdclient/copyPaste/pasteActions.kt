// Stand-in for the host client's paste-action check: whether an action id names one of the editor's paste actions.
package com.jetbrains.rdclient.copyPaste

private val PASTE_ACTION_IDS = setOf("EditorPaste", "\$Paste", "EditorPasteSimple", "PasteMultiple", "EditorPasteFromX11")

fun String.isClipboardPasteAction(): Boolean = this in PASTE_ACTION_IDS
