// Stand-in for the RPC platform layer's shortcut to the running application.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

/** The running application, or null before it is created. */
val applicationOrNull: Application? get() = ApplicationManager.getApplication()

/** The running application with restart and exit. */
val applicationEx: com.intellij.openapi.application.ex.ApplicationEx get() = com.intellij.openapi.application.ex.ApplicationManagerEx.getApplicationEx()

/** The running application. */
val application: Application get() = ApplicationManager.getApplication()
