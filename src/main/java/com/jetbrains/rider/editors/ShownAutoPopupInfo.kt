package com.jetbrains.rider.editors

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor

/** An auto-popup shown in [editor] for a file of [language], [completionWaitTime] ms after the typing that asked for it. */
data class ShownAutoPopupInfo(val editor: Editor, val language: Language, val completionWaitTime: Long)
