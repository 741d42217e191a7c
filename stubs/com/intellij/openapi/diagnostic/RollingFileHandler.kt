// Stand-in for the host platform's RollingFileHandler: a java.util.logging handler writing to a file that
// rolls over to .1, .2, ... once it passes a size, keeping a number of old files.
package com.intellij.openapi.diagnostic

import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.logging.Handler
import java.util.logging.LogRecord

class RollingFileHandler(
  private val logPath: Path,
  private val limit: Long,
  private val count: Int,
  append: Boolean,
  private val onRotate: Runnable? = null
) : Handler() {
  private var writer: Writer? = null
  private var written = 0L

  init {
    Files.createDirectories(logPath.parent)
    if (!append) Files.deleteIfExists(logPath)
    written = if (Files.exists(logPath)) Files.size(logPath) else 0
  }

  @Synchronized
  override fun publish(record: LogRecord) {
    if (!isLoggable(record)) return
    val text = formatter?.format(record) ?: (record.message + "\n")
    if (written + text.length > limit) rotate()
    val out = writer ?: Files.newBufferedWriter(logPath, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND).also { writer = it }
    out.write(text)
    out.flush()
    // Counts characters rather than bytes as the platform's handler does, so text with multibyte
    // characters rolls over later than the limit says.
    written += text.length
  }

  private fun rotate() {
    close()
    for (i in count - 1 downTo 1) {
      val from = if (i == 1) logPath else logPath.resolveSibling("${logPath.fileName}.${i - 1}")
      if (Files.exists(from)) Files.move(from, logPath.resolveSibling("${logPath.fileName}.$i"), StandardCopyOption.REPLACE_EXISTING)
    }
    written = 0
    onRotate?.run()
  }

  @Synchronized
  override fun flush() {
    writer?.flush()
  }

  @Synchronized
  override fun close() {
    writer?.close()
    writer = null
  }
}
