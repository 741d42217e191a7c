// Stand-in for the host platform's coroutine read actions: [action] run under the read lock, and under the write-intent
// lock (on the UI thread).
package com.intellij.openapi.application

/** Runs [action] as a read action. */
suspend fun <T> readAction(action: () -> T): T = ReadAction.compute<T, RuntimeException> { action() }

/** Runs [action] holding the write-intent lock; the caller is on the UI thread. */
fun <T> writeIntentReadAction(action: () -> T): T = ReadAction.compute<T, RuntimeException> { action() }
