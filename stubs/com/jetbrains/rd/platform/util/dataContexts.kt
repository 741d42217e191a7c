// Stand-in for the RPC platform layer's data context helpers.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

/** The project the data context is about, if any. */
val DataContext.project: Project? get() = CommonDataKeys.PROJECT.getData(this)

@JvmName("projectOf")
fun DataContext.getProject(): Project? = project
