// Stand-in for the host platform's write-intent read action (the coroutine read action is in coroutines.kt).
package com.intellij.openapi.application

/** Runs [action] holding the write-intent lock; the caller is on the UI thread. */
fun <T> writeIntentReadAction(action: () -> T): T = ReadAction.compute<T, RuntimeException> { action() }
