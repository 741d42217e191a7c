// Stand-in for the host platform's lifetime-bound coroutine helpers that run on the UI thread whatever dialog is
// open, on the IO threads, or under background progress.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

fun launchOnUiAnyModality(lifetime: Lifetime, start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  lifetime.launch(Dispatchers.EDT, start, action)

suspend fun <T> withUiAnyModalityContext(lifetime: Lifetime = Lifetime.Eternal, block: suspend CoroutineScope.() -> T): T =
  kotlinx.coroutines.withContext(Dispatchers.EDT, block)

suspend fun <T> withIOBackgroundContext(action: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.withContext(Dispatchers.IO, action)

/** Launches [action] off the UI thread under a background progress titled [title], cancelled when this lifetime ends. */
fun Lifetime.launchWithBackgroundProgress(project: Project, title: String, cancellable: Boolean = true,
                                          action: suspend CoroutineScope.() -> Unit): Job =
  launch(Dispatchers.Default, CoroutineStart.DEFAULT) { withBackgroundProgress(project, title, cancellable, action) }
