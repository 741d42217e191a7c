/*
 * Sends report files to a reporting endpoint through IExceptionSubmitter, in chunks. The path
 * overload picks the last known endpoint and a fresh report id, then hands off to the stream
 * overload. That overload encrypts the file name to get a handle, then calls beginFileUpload,
 * uploadFilePart for each chunk, and endFileUpload with the byte total. uploadAttachments runs
 * each distinct attachment through the same path and drops the ones that fail.
 */
package com.jetbrains.rider.ea

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicatorProvider
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UnstableApiUsage")
object DotNetReporterUploads {

  private val logger = Logger.getInstance(DotNetReporterUploads::class.java)

  /**
   * Upload file from the path to the last known endpoint
   */
  internal suspend fun uploadFile(filename: String): String? {
    if (!File(filename).exists()) {
      throw IllegalArgumentException("File '$filename' doesn't exist")
    }
    val endpoint = DotNetReporterEndpoints.getLastKnownEndpointUrl()
    val reportId = UUID.randomUUID().toString()
    return uploadFile(reportId, File(filename).name, FileInputStream(filename), endpoint)
  }

  /**
   * Upload the file content in parts to the given endpoint
   */
  internal suspend fun uploadFile(
    reportId: String,
    fileName: String,
    fileContentStream: InputStream,
    endpoint: String
  ): String? {
    val submitter = IExceptionSubmitter.getInstance()
    // If encrypt throws, the stream is closed here because the use block below has not been
    // reached yet.
    val handle = try {
      submitter.encrypt(fileName)
    } catch (t: Throwable) {
      fileContentStream.close()
      throw t
    }

    // An available() of 0 counts as empty, so the method returns null before beginFileUpload is
    // called.
    if (fileContentStream.available() == 0) {
      logger.warn("File $fileName is empty, cancel upload")
      fileContentStream.close()
      return null
    }

    return fileContentStream.use { stream ->
      submitter.beginFileUpload(reportId, handle, endpoint)
      // Chunks are at most 524288 bytes, so a 1,200,000-byte file goes up as three parts.
      val bufSize = 512 * 1024
      val buf = ByteArray(bufSize)
      var size = 0
      while (true) {
        // Checked before every chunk, so cancellation stops the loop between parts and skips
        // endFileUpload.
        ProgressIndicatorProvider.checkCanceled()
        val read = withContext(Dispatchers.IO) { stream.read(buf) }
        if (read <= 0) {
          break
        }
        // copyOfRange sends only the bytes just read, because buf is reused and the last read may
        // fill it only partly.
        submitter.uploadFilePart(reportId, handle, endpoint, buf.copyOfRange(0, read))
        size += read
      }
      submitter.endFileUpload(reportId, handle, endpoint, size)
    }
  }

  /**
   * Upload the list of files without duplicates, skipping those that fail.
   */
  internal suspend fun uploadAttachments(attachments: List<ExceptionAttachment>, endpoint: String): List<String> {
    // Each attachment that survives distinct() gets its own random report id.
    return attachments.distinct().mapNotNull { stamped ->
      try {
        val reportId = UUID.randomUUID().toString()
        val stream = try {
          stamped.attachment.openContentStream()
        } catch (e: ProcessCanceledException) {
          throw e
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          logger.warn(null, e)
          null
        } ?: return@mapNotNull null
        uploadFile(reportId, stamped.attachment.name, stream, endpoint)
      } catch (ce: CancellationException) {
        throw ce
      } catch (t: Throwable) {
        logger.warn(t)
        null
      }
    }
  }
}
