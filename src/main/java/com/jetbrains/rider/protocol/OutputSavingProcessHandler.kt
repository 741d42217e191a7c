/*
 * Process handler that appends the backend's stdout to one file, and its stderr and system output
 * to another. It also scans each chunk for a dotTrace snapshot-saved marker, which completes the
 * owner's pending profiling info. Afterwards it forwards the text to the regular handler
 * listeners.
 */
package com.jetbrains.rider.protocol

import com.intellij.execution.process.BaseOSProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import java.nio.file.Path

class OutputSavingProcessHandler(process: Process,
                                 commandLine: String,
                                 private val outFile: Path,
                                 private val errFile: Path,
                                 private val owner: ReSharperProcessBase)
  : BaseOSProcessHandler(process, commandLine, null) {

  override fun readerOptions(): BaseOutputReader.Options {
    return BaseOutputReader.Options.forMostlySilentProcess()
  }

  override fun notifyTextAvailable(text: String, outputType: Key<*>) {
    when (outputType) {
      ProcessOutputType.STDOUT -> outFile.toFile().appendText(text)
      ProcessOutputType.STDERR -> errFile.toFile().appendText(text)
      ProcessOutputType.SYSTEM -> errFile.toFile().appendText(text)
      else -> {
        ReSharperProcessBase.logger.error("Unknown process output type for text: '$text'")
      }
    }

    val internalProfilingInfo = owner.internalProfilingInfo
    // A leading byte-order mark is stripped so the marker check can match. Listeners receive the
    // stripped text, while the files keep the original chunk.
    val textForChecks = text.trimStart('\uFEFF')
    // Completion happens only while the owner has profiling info set, and only when the marker
    // begins the chunk.
    if (internalProfilingInfo != null && textForChecks.startsWith("##dotTrace[\"snapshot-saved")) {
      ReSharperProcessBase.logger.info("Detected snapshot saved.")
      internalProfilingInfo.complete()
    }

    // notify external listeners
    super.notifyTextAvailable(textForChecks, outputType)
  }
}
