// Stand-in for the host platform's process result helper.
package com.intellij.execution.processTools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

class ProcessExecutionResult(val exitCode: Int, val stdOut: ByteArray, val stdErr: ByteArray)

/** Reads the process's output and error streams to their end and waits for it to exit. */
suspend fun Process.getBareExecutionResult(): ProcessExecutionResult = coroutineScope {
  val out = async(Dispatchers.IO) { inputStream.readBytes() }
  val err = async(Dispatchers.IO) { errorStream.readBytes() }
  val code = runInterruptible(Dispatchers.IO) { waitFor() }
  ProcessExecutionResult(code, out.await(), err.await())
}
