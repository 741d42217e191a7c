/*
 * Builds a zip and serves it from a loopback HttpServer whose handler records each request's
 * Authorization and Range headers. It then runs downloadUrlToFileSus and unarchive under
 * runBlocking and checks the file's bytes, the recorded headers and the unpacked files' modes. A
 * second test checks unpacking of a gzipped tar with a symlink. Both tests share the per-test temp
 * directory and a status handler that has no logger and never cancels.
 */
package com.jetbrains.rider.utils

import com.intellij.openapi.diagnostic.Logger
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Collections

/**
 * A download from a server on this machine that breaks off half way (resumed with a range request on the
 * retry, with the bearer token each time), then unpacked with its exclude list and permissions.
 */
class DownloadHelperTest {
  /**
   * JUnit injects a fresh temporary directory for each test, and every archive and unpack target
   * lives under it.
   */
  @TempDir lateinit var dir: Path

  private val handler = object : DownloadStatusHandlerSus {
    override val logger: Logger? = null
    override fun isCancelled() = false
    override fun getProgressText(total: Long, current: Long) = "$current of $total"
  }

  @Test
  fun resumesABrokenDownloadAndUnpacksWithExcludesAndPermissions() {
    val archive = dir.resolve("served.zip").toFile()
    ZipArchiveOutputStream(archive).use { zip ->
      for ((name, mode) in listOf("bin/tool" to "755", "docs/readme.txt" to "444", "docs/skip.me" to "644")) {
        // The octal prefix 100 marks a regular file and the last three digits are the permission
        // bits, so "100755" becomes 0100755.
        zip.putArchiveEntry(ZipArchiveEntry(name).apply { unixMode = "100$mode".toInt(8) })
        zip.write(("content of $name\n").repeat(2000).toByteArray())
        zip.closeArchiveEntry()
      }
    }
    val bytes = archive.readBytes()
    // These are synchronized lists because HttpServer runs the handler on its own thread, while
    // the test thread reads them after the download.
    val ranges = Collections.synchronizedList(mutableListOf<String?>())
    val tokens = Collections.synchronizedList(mutableListOf<String?>())
    // Port 0 lets the system pick a free port, read back later through server.address.port; a
    // backlog of 0 means the default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/tool.zip") { exchange ->
      tokens += exchange.requestHeaders.getFirst("Authorization")
      // A HEAD request gets only the length, and -1 tells sendResponseHeaders that no body
      // follows. A HEAD never reaches the ranges list, so that list records GETs only.
      if (exchange.requestMethod == "HEAD") {
        exchange.responseHeaders.add("Content-Length", bytes.size.toString())
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
        return@createContext
      }
      val range = exchange.requestHeaders.getFirst("Range")
      ranges += range
      if (range == null) {
        // the first answer breaks off after half of the bytes
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        // Content-Length promises every byte, but only the first half is written before the
        // exchange closes, so the client gets a truncated body and has to retry.
        exchange.responseBody.write(bytes, 0, bytes.size / 2)
        exchange.responseBody.flush()
        exchange.close()
      }
      else {
        // Only the start offset of "bytes=from-to" is read and the end is ignored. With the header
        // asserted below, from is bytes.size / 2 and the 206 reply carries the other half.
        val from = range.removePrefix("bytes=").substringBefore('-').toInt()
        exchange.sendResponseHeaders(206, (bytes.size - from).toLong())
        exchange.responseBody.use { it.write(bytes, from, bytes.size - from) }
      }
    }
    server.start()
    try {
      val downloaded = dir.resolve("download/tool.zip").toFile().also { it.parentFile.mkdirs() }
      runBlocking {
        // retryCount = 3 leaves room for the retry after the broken first answer; the assertions
        // expect exactly two GETs.
        downloadUrlToFileSus("http://127.0.0.1:${server.address.port}/tool.zip", downloaded, handler, authToken = "secret", retryCount = 3)
      }
      assertTrue(bytes.contentEquals(downloaded.readBytes()))
      // The first GET has no Range header, and the second resumes at the half already received.
      assertEquals(listOf(null, "bytes=${bytes.size / 2}-${bytes.size}"), ranges)
      assertTrue(tokens.all { it == "Bearer secret" }, tokens.toString())

      val target = dir.resolve("unpacked").toFile()
      // "skip.me" is passed as an exclude, and the test expects docs/skip.me never to be written.
      runBlocking { unarchive(downloaded, target, listOf("skip.me"), handler) }
      assertFalse(File(target, "docs/skip.me").exists())
      // a read or execute bit for any of owner, group and others gives it to all three; write goes to the owner alone
      assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(target, "bin/tool").toPath())))
      // Mode 444 has read bits only, so no write bit is given to the owner and the file stays
      // r--r--r--.
      assertEquals("r--r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(target, "docs/readme.txt").toPath())))
    }
    finally {
      // This sits in finally, so the server stops even when an assertion fails; stop(0) does not
      // wait for open exchanges.
      server.stop(0)
    }
  }

  @Test
  fun untarsWithExecutableBitsAndSymlinksInsideTheDestination() {
    val archive = dir.resolve("tool.tar.gz").toFile()
    TarArchiveOutputStream(GzipCompressorOutputStream(archive.outputStream())).use { tar ->
      fun put(entry: TarArchiveEntry, content: String = "") {
        entry.size = content.length.toLong()
        tar.putArchiveEntry(entry)
        tar.write(content.toByteArray())
        tar.closeArchiveEntry()
      }
      // Names ending in "/" become directory entries.
      put(TarArchiveEntry("pkg/"))
      put(TarArchiveEntry("pkg/bin/"))
      put(TarArchiveEntry("pkg/bin/tool").apply { mode = "100755".toInt(8) }, "#!/bin/sh\n")
      put(TarArchiveEntry("pkg/lib.so.1").apply { mode = "100644".toInt(8) }, "library")
      // The link target is stored relative to the link's own folder.
      put(TarArchiveEntry("pkg/lib.so", TarConstants.LF_SYMLINK).apply { linkName = "lib.so.1" })
      put(TarArchiveEntry("pkg/skip.me"), "skipped")
    }

    val target = dir.resolve("unpacked").toFile()
    runBlocking { unarchive(archive, target, listOf("skip.me"), handler) }
    assertTrue(File(target, "pkg/bin/tool").canExecute())
    assertFalse(File(target, "pkg/lib.so.1").canExecute())
    // The link read back holds the absolute path inside the target, not the relative "lib.so.1"
    // stored in the archive.
    assertEquals(target.toPath().resolve("pkg/lib.so.1"), Files.readSymbolicLink(target.toPath().resolve("pkg/lib.so")))
    // Reading through the link gives the library file's content.
    assertEquals("library", File(target, "pkg/lib.so").readText())
    assertFalse(File(target, "pkg/skip.me").exists())
  }
}
