package com.jetbrains.rider.coroutines

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import kotlinx.coroutines.CoroutineScope

/** The scope of the application: cancelled when it closes. */
val applicationScope: CoroutineScope
  get() = (ApplicationManager.getApplication() as ComponentManagerEx).coroutineScope
