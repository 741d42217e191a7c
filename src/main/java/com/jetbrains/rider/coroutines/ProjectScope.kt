package com.jetbrains.rider.coroutines

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The scope of the project: cancelled when it closes. */
fun Project.getScope(): CoroutineScope = (this as ComponentManagerEx).coroutineScope
