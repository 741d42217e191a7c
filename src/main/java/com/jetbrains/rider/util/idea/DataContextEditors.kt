package com.jetbrains.rider.util.idea

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

/** The editor the data context is about, if any. */
fun getEditor(dataContext: DataContext): Editor? = CommonDataKeys.EDITOR.getData(dataContext)
