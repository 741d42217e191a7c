package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.platform.util.userData

/**
 * Created lazily on first access and then kept per editor in user data.
 */
val Editor.completionStateData by userData(::createCompletionStateData)

private fun createCompletionStateData(editor: Editor) = CompletionStateData()
