package com.jetbrains.rider.ea

import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

// Reads the next chunk of the stream into the buffer; the blocking read can be interrupted on cancellation.
internal class DotNetReporterUploadsUploadFileBytesReadClosure4x1(
  private val stream: InputStream,
  private val byteArray: ByteArray,
) : suspend (CoroutineScope) -> Int {
  /**
   * Returns the byte count read, or -1 at end of stream; zero only when the buffer is empty.
   */
  override suspend fun invoke(scope: CoroutineScope): Int = runInterruptible {
    stream.read(byteArray)
  }
}
