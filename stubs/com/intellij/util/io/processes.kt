// Stand-in for the host platform's suspending process and reader helpers.
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.BufferedReader

/** Waits for the process to end without blocking a coroutine thread; returns its exit code. */
suspend fun Process.awaitExit(): Int = runInterruptible(Dispatchers.IO) { waitFor() }

suspend fun BufferedReader.readLineAsync(): String? = runInterruptible(Dispatchers.IO) { readLine() }
