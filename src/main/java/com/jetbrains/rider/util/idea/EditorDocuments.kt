package com.jetbrains.rider.util.idea

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager

/** Whether the editor shows the document of a file on the local disk (not an in-memory or sandbox document). */
fun Editor.isRealDocument(): Boolean = FileDocumentManager.getInstance().getFile(document)?.isInLocalFileSystem == true

/** The calling thread's stack, one frame a line, for logs. */
fun getStackTrace(): String = Thread.currentThread().stackTrace.drop(2).joinToString("\n") { "\tat $it" }
