// Stand-in for the host platform's Kotlin helpers running a block as a write action.
package com.intellij.openapi.application

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable { action() })
