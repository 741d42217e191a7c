/*
 * Downloads files over HTTP(S) with retries and resumable byte ranges, checks each file against
 * the size the server reports, and unpacks .tar.gz, .zip and .nupkg archives with progress and
 * cancellation hooks. Every size check goes through fetchUrlSize, a HEAD request whose
 * Content-Length is what both isFileDownloadedAndConsistent and the download loops compare the
 * file length against. Each operation has a blocking form that reports through
 * DownloadStatusHandler and a suspend form that reports through the platform's sequential progress
 * steps, using text from DownloadStatusHandlerSus. unarchive first counts the included entries,
 * then extracts into a sibling temp folder (or straight into the destination when unarchiveHere is
 * set), then moves the result into place, so on that path the destination must not exist yet.
 * Every extracted path goes through resolveArchiveEntry, and exclusion matches only an entry's
 * base file name.
 */
package com.jetbrains.rider.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.internalCurrentStepAsSequential
import com.intellij.util.io.outputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.io.path.deleteIfExists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * A missing file returns false before any network call. Otherwise the file counts as complete only
 * when its length equals the server's Content-Length exactly. For example, 1,048,576 bytes against
 * a Content-Length of 1,048,576 gives true, while 1,000,000 bytes gives false and, with cleanup
 * on, deletes the partial file. If fetchUrlSize gives up, it throws and nothing is deleted.
 */
fun isFileDownloadedAndConsistent(url: String, file: File, authToken: String?, logger: Logger?, cleanup: Boolean = true): Boolean {
    if (file.exists() && fetchUrlSize(url, authToken, logger) == file.length()) {
        return true
    } else if (cleanup) {
        file.toPath().deleteIfExists()
    }

    return false
}

/**
 * The target must not exist, so callers clear it first, for example through
 * isFileDownloadedAndConsistent with cleanup. Bytes already written survive a failed attempt, and
 * the next attempt resumes after them.
 */
@Deprecated("Use suspend one")
fun downloadUrlToFile(url: String, file: File, authToken: String?, handler: DownloadStatusHandler, retryCount: Int) {
    if (handler.isCancelled)
        return

    if (file.exists())
        throw Error(("File $file already exists"))

    // Kept across attempts. It drives append mode, the Range header and the final progress value,
    // so a retry continues where the last attempt stopped.
    var currentSize: Long = 0
    val startTime = System.currentTimeMillis()
    for (i in 1..retryCount) {
        handler.logger?.info("DownloadHelper: Attempt $i to download url: $url")
        try {
            // The size is fetched again on every attempt. A fetch failure throws into the catch
            // below and uses up an attempt.
            val size = fetchUrlSize(url, authToken, handler.logger)

            // Do not crash in case size are inconsistent
            if (currentSize > size) {
                currentSize = 0
                // Resetting to 0 also turns off append mode and the Range header below, so the
                // next pass downloads the whole file from the start.
                file.toPath().deleteIfExists()
            }

            handler.reportProgress(size, currentSize)

            handler.logger?.info("DownloadHelper: Downloading $url -> ${file.canonicalPath}")

            // Append mode is on only after an earlier attempt wrote bytes, so the resumed range
            // lands right after them.
            FileOutputStream(file, currentSize > 0).use { out ->
                val connection = URL(url).openConnection()
                if (currentSize > 0)
                    // Requests only the bytes not yet on disk; after 400 of 1000 bytes, the header
                    // is bytes=400-1000.
                    connection.setRequestProperty("Range", "bytes=$currentSize-$size")

                authToken?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }

                connection.connect()
                val bis = connection.getInputStream().buffered()
                bis.use {
                    // Reads in 1 MiB chunks and reports progress after each chunk is written.
                    val dataBuffer = ByteArray(1024 * 1024)
                    var bytesRead = bis.read(dataBuffer)
                    // read returns -1 at end of stream, which ends the loop. Cancellation is
                    // checked before each write and leaves a partial file behind.
                    while (bytesRead >= 1) {
                        if (handler.isCancelled)
                            break

                        out.write(dataBuffer, 0, bytesRead)
                        currentSize += bytesRead
                        handler.reportProgress(size, currentSize)

                        bytesRead = bis.read(dataBuffer)
                    }
                }
            }

            // A cancelled download returns here without the length check, leaving whatever was
            // written on disk.
            if (handler.isCancelled)
                return

            // A mismatch throws into the catch below like any other failure, and the next attempt
            // resumes from currentSize.
            if (file.length() != size)
                throw Exception("DownloadHelper: Downloaded ${file.length()} bytes from $url but expected $size")

            val durationInMs = System.currentTimeMillis() - startTime
            // Guards against a zero duration. For example, 10 MiB in 2000 ms gives 10485760 * 1000
            // / 2000 / 1048576 = 5.00 MB/s.
            val avgDownload = if (durationInMs <= 0) 0.0 else (size * 1000.0) / durationInMs / (1024 * 1024)
            val sizeInMb = size / (1024 * 1024.0)
            handler.logger?.info("DownloadHelper: Downloaded $url in ${durationInMs / 1000}s, size ${String.format("%.1f", sizeInMb)} MB, avg ${String.format("%.2f", avgDownload)} MB/s")
            return
        } catch (t: Throwable) {
            // Waits longer after each failure: attempt 1 sleeps 1 s, attempt 2 sleeps 3 s, attempt
            // 3 sleeps 6 s. The last attempt logs an error and rethrows the original throwable.
            if (i < retryCount) {
                handler.logger?.warn("DownloadHelper: Cannot download file ${t.message}", t)
                Thread.sleep(i * (i + 1) / 2 * 1000L)
            } else
            {
                handler.logger?.error("DownloadHelper: Cannot download file ${t.message}", t)
                throw t
            }
        }
    }
}

/**
 * Same resumable loop as the blocking version. The size is fetched once up front and reused by
 * every attempt, and all stream work runs on the IO dispatcher.
 */
suspend fun downloadUrlToFileSus(
    url: String,
    file: File,
    handler: DownloadStatusHandlerSus,
    authToken: String? = null,
    retryCount: Int
) {
    if (handler.isCancelled())
        return

    if (file.exists())
        throw Error(("File $file already exists"))

    var currentSize: Long = 0
    val startTime = System.currentTimeMillis()
    // Fetched before the loop, so a failure here throws straight to the caller without using any
    // attempt.
    val size = fetchUrlSize(url, authToken, handler.logger)
    val bufferSize = 1024 * 1024

    // One progress step per int value, so the downloaded fraction scales onto the full Int range.
    internalCurrentStepAsSequential(Int.MAX_VALUE).use { handle ->
        val reporter = handle.reporter
        for (i in 1..retryCount) {
            handler.logger?.info("DownloadHelper: Attempt $i to download url: $url")
            try {
                // Do not crash in case size are inconsistent
                if (currentSize > size) {
                    currentSize = 0
                    file.toPath().deleteIfExists()
                }

                handler.logger?.info("DownloadHelper: Downloading $url -> ${file.canonicalPath}")

                // currentSize is updated inside this block and read again after it returns, for
                // the next attempt's append mode and Range header.
                withContext(Dispatchers.IO) {
                    FileOutputStream(file, currentSize > 0).use { out ->
                        val connection = openRangeConnection(url, currentSize, size, authToken)
                        connection.getInputStream().buffered().use { bis ->
                            val dataBuffer = ByteArray(bufferSize)
                            var bytesRead = bis.read(dataBuffer)
                            while (bytesRead >= 1) {
                                if (handler.isCancelled())
                                    break

                                out.write(dataBuffer, 0, bytesRead)
                                currentSize += bytesRead
                                bytesRead = bis.read(dataBuffer) // Read next chunk before reporting progress

                                // Scale the downloaded fraction to the Int.MAX_VALUE steps of the reporter
                                val progressCurrent = ((currentSize.toDouble() / size) * (Int.MAX_VALUE)).toInt()
                                // Example: 524,288 of 1,048,576 bytes gives 0.5 * 2147483647 =
                                // 1073741823, and the full size gives Int.MAX_VALUE.
                                reporter.nextStep(progressCurrent, handler.getProgressText(size, currentSize))
                            }
                        }
                    }
                }

                // Cancellation skips the length check and leaves the partial file on disk.
                if (handler.isCancelled())
                    return

                // A short or long file fails this attempt, and the next one resumes from
                // currentSize.
                if (file.length() != size)
                    throw Exception("DownloadHelper: Downloaded ${file.length()} bytes from $url but expected $size")

                val durationInMs = System.currentTimeMillis() - startTime
                val avgDownload = if (durationInMs <= 0) 0.0 else (size * 1000.0) / durationInMs / (1024 * 1024)
                val sizeInMb = size / (1024 * 1024.0)
                handler.logger?.info("DownloadHelper: Downloaded $url in ${durationInMs / 1000}s, size ${String.format("%.1f", sizeInMb)} MB, avg ${String.format("%.2f", avgDownload)} MB/s")
                return
            } catch (t: Throwable) {
                // Intermediate failures are only logged, and the loop moves straight on to the
                // next attempt.
                if (i < retryCount) {
                    handler.logger?.warn("DownloadHelper: Cannot download file ${t.message}", t)
                } else
                {
                    handler.logger?.error("DownloadHelper: Cannot download file ${t.message}", t)
                    throw t
                }
            }
        }
    }
}

/**
 * Sets the Range header only when resuming, adds bearer auth if a token is given, and allows 5 s
 * to connect. Any failure in these steps becomes a ConnectionException. Errors raised later while
 * reading the stream are not wrapped here.
 */
@Throws(ConnectionException::class)
private fun openRangeConnection(url: String, currentSize: Long, size: Long, authToken: String?): URLConnection {
    try {

        val connection = URL(url).openConnection()
        if (currentSize > 0)
            connection.setRequestProperty("Range", "bytes=$currentSize-$size")

        authToken?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }

        connection.connectTimeout = 5000

        connection.connect()
        return connection
    }
    catch (t: Throwable) {
        throw ConnectionException(t)
    }
}

/**
 * Sends a HEAD request and reports true only for status 200. Any exception, such as a timeout or
 * unknown host, gives false, and the connection is disconnected either way.
 */
fun isUrlReachable(url: String, authToken: String?): Boolean {
    val connection = URL(url).openConnection()
    // A non-HTTP connection, such as a file: URL, counts as reachable without any request being
    // made.
    if (connection !is HttpURLConnection) return true
    return try {
        connection.requestMethod = "HEAD"
        authToken?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        // Any other status, including other 2xx codes, gives false.
        connection.responseCode == 200
    }
    catch (e: Exception) {
        false
    }
    finally {
        connection.disconnect()
    }
}

/**
 * Asks for the size with a HEAD request, using 30 s connect and read timeouts, and retries up to
 * attempt times with growing sleeps. Only a 200 response with a positive Content-Length succeeds.
 */
private fun fetchUrlSize(url: String, authToken: String?, logger: Logger?, attempt: Int = 3, delayMs: Long = 5000): Long {
    var connection: HttpURLConnection? = null
    for (i in 1..attempt) {
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            authToken?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }

            // Responses such as 206 or redirect codes left unfollowed are rejected and retried.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw ConnectionException("$url returned code ${connection.responseCode}, accepting only ${HttpURLConnection.HTTP_OK}")
            }

            val contentLength = connection.contentLengthLong
            // contentLengthLong is -1 when the header is missing. Both -1 and 0 count as failures,
            // so an empty resource can never be sized.
            if (contentLength > 0) {
                return contentLength
            } else {
                throw ConnectionException("Unable to get size of $url")
            }
        } catch (t: Throwable) {
            if (i < attempt) {
                // Sleeps 1 s, then 3 s, and so on, before the warning is logged.
                Thread.sleep(i * (i + 1) / 2 * 1000L)
                logger?.warn("Fetch URL size failed, retry $i/$attempt: ${t.message}")
            } else {
                // After the last attempt, the cause reaches callers wrapped in
                // FetchUrlSizeException.
                throw FetchUrlSizeException(t)
            }
        } finally {
            // Runs on every path, including right after the successful return above.
            connection?.disconnect()
        }
    }
    throw IllegalStateException("Fetch URL size failed after $attempt attempts")
}

/**
 * With unarchiveHere, entries go straight into destinationFolder and nothing is moved. Otherwise
 * they go to a temp folder that is moved to destinationFolder at the end.
 */
@Deprecated("Use suspend one")
fun unarchive(archiveFile: File, destinationFolder: File, excludeFileList: List<String>, handler: DownloadStatusHandler, unarchiveHere: Boolean = false) {
    if (handler.isCancelled)
        return

    // nameWithoutExtension drops only the last extension, so sdk.zip gives sdk.temp and sdk.tar.gz
    // gives sdk.tar.temp, both next to the archive.
    val destinationToUnarchive = when {
        unarchiveHere -> destinationFolder
        else -> File(archiveFile.parentFile, "${archiveFile.nameWithoutExtension}.temp")
    }

    when {
        // Matched by full suffix, because extension alone would be only gz.
        archiveFile.name.endsWith(".tar.gz") -> {
            untar(archiveFile, destinationToUnarchive.toPath(), destinationFolder.toPath(), excludeFileList, handler)
        }
        archiveFile.extension in arrayOf("zip", "nupkg") -> {
            unzip(archiveFile, destinationToUnarchive.canonicalPath, excludeFileList, handler)
        }
        else -> throw Exception("Unknown archive extension: $archiveFile")
    }

    // On cancellation the temp folder stays where it is and is not moved.
    if (unarchiveHere || handler.isCancelled)
        return

    // Files.move without options throws if destinationFolder already exists. The whole temp folder
    // becomes the destination.
    Files.move(destinationToUnarchive.toPath(), destinationFolder.toPath())
}

/**
 * Always extracts through a temp folder and then moves it onto destinationFolder, which therefore
 * must not exist yet.
 */
suspend fun unarchive(archiveFile: File, destinationFolder: File, excludeFileList: List<String>, handler: DownloadStatusHandlerSus) {
    if (handler.isCancelled())
        return

    var destinationToUnarchive = File(archiveFile.parentFile, "${archiveFile.nameWithoutExtension}.temp")

    var i = 1
    // A stale temp folder is deleted first. If deletion fails, numbered names are tried
    // (sdk1.temp, sdk2.temp, and so on) until one is absent or can be deleted.
    while (destinationToUnarchive.exists() && !destinationToUnarchive.deleteRecursively())
        destinationToUnarchive = File(archiveFile.parentFile, "${archiveFile.nameWithoutExtension}${i++}.temp")

    when {
        archiveFile.name.endsWith(".tar.gz") -> {
            untarSus(archiveFile, destinationToUnarchive.toPath(), destinationFolder.toPath(), excludeFileList, handler)
        }
        archiveFile.extension in arrayOf("zip", "nupkg") -> {
            unzipSus(archiveFile, destinationToUnarchive.canonicalPath, excludeFileList, handler)
        }
        else -> throw Exception("Unknown archive extension: $archiveFile")
    }

    // A cancelled extraction leaves the temp folder unmoved.
    if (handler.isCancelled())
        return

    // Runs on the IO dispatcher; it throws if the destination already exists.
    withContext(Dispatchers.IO) {
        Files.move(destinationToUnarchive.toPath(), destinationFolder.toPath())
    }
}

/**
 * Returns the sorted names of entries that extraction will count as files, picking the format by
 * the same suffix rules as unarchive.
 */
fun getFilesCountFromArchive(archiveFile: File, excludeFileList: List<String>): List<String> {
    return when {
        archiveFile.name.endsWith(".tar.gz") -> {
            listTarGzEntries(archiveFile, excludeFileList)
        }

        archiveFile.extension in arrayOf("zip", "nupkg") -> {
            getFilesFromZip(archiveFile, excludeFileList)
        }

        else -> throw Exception("Unknown archive type: ${archiveFile.canonicalPath}")
    }
}

/**
 * Drops directories and entries whose base name is in excludeFileList, so the list's size is the
 * file total used for extraction progress.
 */
fun getFilesFromZip(archiveFile: File, excludeFileList: List<String>): List<String> =
    ZipFile(archiveFile).use { zip ->
        zip.entries().asSequence()
            .filter { isZipEntryIncluded(excludeFileList, it) }
            .map { getEntryName(it) }
            .filterNotNull()
            .sorted()
            .toList()
    }

/**
 * Only adds permissions: the result is the union of what the file already has and what the archive
 * stored. Any failure is printed and ignored, so extraction continues.
 */
private fun addPosixPermissions(zipFsPosixPermissions: Set<PosixFilePermission>, outputPath: Path) {
    try {
        val actualPermissions = Files.getPosixFilePermissions(outputPath)
        val newPermissions = actualPermissions.union(zipFsPosixPermissions)
        Files.setPosixFilePermissions(outputPath, newPermissions)
    } catch (ex: Exception) {
        ex.printStackTrace();
    }
}

@Suppress("BlockingMethodInNonBlockingContext")
@Deprecated("Use suspend one")
fun unzip(archiveFile: File, outputFolder: String, excludeFileList: List<String>, handler: DownloadStatusHandler) {
    try {
        handler.logger?.info("Unzipping $archiveFile to $outputFolder")
        val filesCount = getFilesFromZip(archiveFile, excludeFileList).size
        // With no included files, this returns before anything is created, and the success log
        // below is skipped.
        if (filesCount == 0) return

        var fileNumber = 0.0
        handler.reportProgress(filesCount.toLong(), fileNumber.toLong())
        // On Unix the archive is also opened as a zip file system with POSIX attributes, so each
        // entry's stored permissions can be read by path. Elsewhere it is null, and use on null
        // just runs the block.
        val zipFs: FileSystem? = when {
            SystemInfo.isUnix -> FileSystems.newFileSystem(archiveFile.toPath(), mapOf("enablePosixFileAttributes" to "true"))
            else -> null
        }

        zipFs.use { ZipInputStream(FileInputStream(archiveFile)).use { inputStream ->
            var zipEntry = inputStream.nextEntry
            while (zipEntry != null && !handler.isCancelled) {
                handler.logger?.trace("Current entry: $zipEntry")
                // isZipEntryIncluded is false for every directory, so the isDirectory test keeps
                // directories. Only excluded files are skipped.
                if (!isZipEntryIncluded(excludeFileList, zipEntry) && !zipEntry.isDirectory) {
                    inputStream.closeEntry()
                    zipEntry = inputStream.nextEntry
                    continue
                }

                val entryName = zipEntry.name
                // Throws for names that would land outside outputFolder or under a link.
                val outputPath = resolveArchiveEntry(Paths.get(outputFolder), entryName)

                // Files are counted in progress before their bytes are written.
                if (!zipEntry.isDirectory && !zipEntry.name.endsWith(File.separator)) {
                    Files.createDirectories(outputPath.parent)
                    handler.reportProgress(filesCount.toLong(), (++fileNumber).toLong())
                    // ZipInputStream stops at the end of the current entry, so transferTo copies
                    // just this entry's data.
                    Files.newOutputStream(outputPath).use { outStream ->
                        inputStream.transferTo(outStream)
                    }
                } else {
                    // Just create directory
                    Files.createDirectories(outputPath)
                }

                // Applied to directories as well as files.
                if (zipFs != null) {
                    val zipFsPath = zipFs.getPath(zipEntry.name) // Path inside the zip file system, which exposes posix permissions
                    addPosixPermissions(Files.getPosixFilePermissions(zipFsPath), outputPath)
                }


                inputStream.closeEntry()
                zipEntry = inputStream.nextEntry
            }
        } }
    } catch (t: Throwable) {
        // Any failure deletes the whole output folder, including entries already extracted, then
        // rethrows wrapped with the archive name.
        File(outputFolder).deleteRecursively()
        throw Exception("Can't unzip $archiveFile", t)
    }
    handler.logger?.info("File $archiveFile was successfully unzipped to $outputFolder")
}

/**
 * Reads the entry's private int field extraAttributes by reflection. getDeclaredField throws
 * NoSuchFieldException if the running JDK's ZipEntry has no such field.
 */
fun java.util.zip.ZipEntry.getPerm(): Int {
    val retval: Int
    val f: Field = this.javaClass.getDeclaredField("extraAttributes")
    f.isAccessible = true
    retval = f.getInt(this)
    return retval
}

/**
 * Uses the commons-compress ZipFile so that each entry's unixMode is available. Progress advances
 * one step per extracted file, out of the count from getFilesFromZip.
 */
private suspend fun unzipSus(file: File, outputFolder: String, excludeFileList: List<String>, handler: DownloadStatusHandlerSus) {
    try {
        val filesCount = getFilesFromZip(file, excludeFileList).size
        if (filesCount == 0) return

        var fileNumber = 0
        internalCurrentStepAsSequential(filesCount).use { handle ->
            val reporter = handle.reporter
            org.apache.commons.compress.archivers.zip.ZipFile(file).use { archiveFile ->
                for (entry in archiveFile.entries) {
                    if (handler.isCancelled())
                        break

                    // Exclusion compares only the base name, so lib/foo.dll is skipped when
                    // foo.dll is listed.
                    if (!entry.isDirectory && excludeFileList.contains(File(entry.name).name))
                        continue

                    if (!entry.isDirectory) {
                        fileNumber++
                        reporter.nextStep(fileNumber, handler.getProgressText(filesCount.toLong(), fileNumber.toLong()))
                    }

                    // Checked before any directory or file is created.
                    val outputFile = resolveArchiveEntry(Paths.get(outputFolder), entry.name).toFile()
                    if (entry.isDirectory)
                        outputFile.mkdirs()
                    else {
                        outputFile.parentFile.mkdirs()
                        BufferedOutputStream(FileOutputStream(outputFile)).use { outStream ->
                            archiveFile.getInputStream(entry).use { it.transferTo(outStream) }
                        }
                    }

                    // Entries with a unixMode of 0 keep whatever permissions the file got on
                    // creation.
                    if (SystemInfo.isUnix && entry.unixMode != 0) {
                        val permissions = mutableSetOf<PosixFilePermission>()

                        // Existence of execute permissions for owner, group or other
                        if (entry.unixMode and 73 != 0) {
                            permissions.addAll(listOf(
                                PosixFilePermission.OWNER_EXECUTE,
                                PosixFilePermission.GROUP_EXECUTE,
                                PosixFilePermission.OTHERS_EXECUTE)
                            )
                        }
                        // Existence of read permissions for owner, group or other
                        if (entry.unixMode and 292 != 0) {
                            permissions.addAll(listOf(
                                PosixFilePermission.OWNER_READ,
                                PosixFilePermission.GROUP_READ,
                                PosixFilePermission.OTHERS_READ)
                            )
                        }
                        // Existence of writes permissions for owner, group or other
                        if (entry.unixMode and 146 != 0) {
                            permissions.add(PosixFilePermission.OWNER_WRITE)
                        }

                        // Replaces the file's permissions outright. For example, a mode with any
                        // read, any write and any execute bit ends up rwx for the owner and r-x
                        // for group and others.
                        Files.setPosixFilePermissions(outputFile.toPath(), permissions)
                    }
                }
            }
        }

    } catch (ce: CancellationException) {
        // Coroutine cancellation passes through unwrapped. Other failures are wrapped, and unlike
        // the blocking unzip, the output is not deleted.
        throw ce
    } catch (t: Throwable) {
        throw Exception("Can't unzip $file", t)
    }
}

/**
 * Entries are written under tempFolder, while link targets are computed against symlinkBase, the
 * folder they end up in after the move.
 */
@Deprecated("Use suspend one")
@Throws(Exception::class)
private fun untar(archiveFile: File, tempFolder: Path, symlinkBase: Path, excludeFileList: List<String>, handler: DownloadStatusHandler) {
    try {
        // listTarGzEntries counts links as files too, so the progress total matches the increments
        // below.
        val filesCount = listTarGzEntries(archiveFile, excludeFileList).size
        if (filesCount == 0) return

        var fileNumber = 0.0
        handler.reportProgress(filesCount.toLong(), fileNumber.toLong())
        archiveFile.inputStream().buffered().use { fis ->
            GzipCompressorInputStream(fis).use { gis ->
                TarArchiveInputStream(gis).use { fis ->
                    var entry: TarArchiveEntry?

                    while (fis.nextTarEntry.also { entry = it } != null) {
                        if (handler.isCancelled)
                            break

                        // Excluded by base name only, as in the zip paths.
                        if (!entry!!.isDirectory && excludeFileList.contains(File(entry!!.name).name))
                            continue

                        if (!entry!!.isDirectory) {
                            handler.reportProgress(filesCount.toLong(), (++fileNumber).toLong())
                        }

                        if (entry!!.isDirectory) {
                            resolveArchiveEntry(tempFolder, entry!!.name).toFile().mkdirs()
                        }
                        else {
                            val output = resolveArchiveEntry(tempFolder, entry!!.name)

                            // Entries with a link name become symbolic links. Everything else is
                            // copied as a regular file.
                            if (entry!!.linkName.isNullOrBlank()) {
                                // The tar stream yields only this entry's data, and FileUtil.copy
                                // takes exactly entry.size bytes of it.
                                output.outputStream().use { outputStream ->
                                    FileUtil.copy(fis, entry!!.size.toInt(), outputStream)
                                }
                                // 0x49 (0b001001001) are the execute bits of owner, group and others
                                if (SystemInfo.isUnix && (entry!!.mode and 0x49) != 0) {
                                    // Any execute bit in the entry makes the file rwx for the
                                    // owner only, with no group or others permissions.
                                    Files.setPosixFilePermissions(output, setOf(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
                                }
                            }
                            else {
                                // Links pointing into /Library/Frameworks are resolved relative to symlinkBase
                                val libFrameworksPath = "/Library/Frameworks"
                                // Example: /Library/Frameworks/X.framework/Versions/1 becomes
                                // symlinkBase/X.framework/Versions/1.
                                if (Paths.get(entry!!.linkName).startsWith(libFrameworksPath)) {
                                    val relativized = Paths.get(libFrameworksPath).relativize(Paths.get(entry!!.linkName))
                                    Files.createSymbolicLink(output, symlinkBase.resolve(relativized))
                                }
                                else {
                                    // Symlinks have relative path inside tar.gz, based on tar.gz content, not in destination.
                                    // So we need to create symlinks inside tar.gz, and let them be resolved as usual.
                                    val linkToTarget = symlinkBase.resolve(entry!!.name).parent.resolve(entry!!.linkName)
                                    // Example: entry bin/tool linking to ../lib/tool points at
                                    // symlinkBase/bin/../lib/tool, which resolves once the temp
                                    // folder has been moved to symlinkBase.
                                    Files.createSymbolicLink(output, linkToTarget)
                                }
                            }
                        }
                    }
                }
            }
        }
    } catch (t: Throwable) {
        // The temp folder is left with whatever was extracted before the failure.
        throw Exception("Can't untar $archiveFile: ${t.message}", t)
    }
}

/**
 * Same extraction as untar, but it reports one step per file through the platform reporter and
 * runs as a suspend call.
 */
private suspend fun untarSus(archiveFile: File, tempFolder: Path, symlinkBase: Path, excludeFileList: List<String>, handler: DownloadStatusHandlerSus) {
    try {
        val filesCount = listTarGzEntries(archiveFile, excludeFileList).size
        if (filesCount == 0) return

        var fileNumber = 0
        internalCurrentStepAsSequential(filesCount).use { handle ->
            val reporter = handle.reporter
            archiveFile.inputStream().buffered().use { fis ->
                GzipCompressorInputStream(fis).use { gis ->
                    TarArchiveInputStream(gis).use { fis ->
                        var entry: TarArchiveEntry?

                        while (fis.nextTarEntry.also { entry = it } != null) {
                            if (handler.isCancelled())
                                break

                            // Skipped entries take no progress step, which keeps fileNumber in
                            // line with listTarGzEntries.
                            if (!entry!!.isDirectory && excludeFileList.contains(File(entry!!.name).name))
                                continue

                            if (!entry!!.isDirectory) {
                                fileNumber++
                                reporter.nextStep(fileNumber, handler.getProgressText(filesCount.toLong(), fileNumber.toLong()))
                            }

                            if (entry!!.isDirectory) {
                                resolveArchiveEntry(tempFolder, entry!!.name).toFile().mkdirs()
                            }
                            else {
                                // Path checks run before the file or link is created.
                                val output = resolveArchiveEntry(tempFolder, entry!!.name)

                                if (entry!!.linkName.isNullOrBlank()) {
                                    output.outputStream().use { outputStream ->
                                        FileUtil.copy(fis, entry!!.size.toInt(), outputStream)
                                    }
                                    // 0x49 (0b001001001) are the execute bits of owner, group and others
                                    if (SystemInfo.isUnix && (entry!!.mode and 0x49) != 0) {
                                        Files.setPosixFilePermissions(output, setOf(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
                                    }
                                }
                                else {
                                    // Symlinks have relative path inside tar.gz, based on tar.gz content, not in destination.
                                    // So we need to create symlinks inside tar.gz, and let them be resolved as usual.

                                    // Links pointing into /Library/Frameworks are resolved relative to symlinkBase
                                    val libFrameworksPath = "/Library/Frameworks"
                                    if (Paths.get(entry!!.linkName).startsWith(libFrameworksPath)) {
                                        val relativized = Paths.get(libFrameworksPath).relativize(Paths.get(entry!!.linkName))
                                        Files.createSymbolicLink(output, symlinkBase.resolve(relativized))
                                    }
                                    else {
                                        // The link points into symlinkBase while being created
                                        // under tempFolder, so it resolves only after the move.
                                        val linkToTarget = symlinkBase.resolve(entry!!.name).parent.resolve(entry!!.linkName)
                                        Files.createSymbolicLink(output, linkToTarget)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    } catch (ce: CancellationException) {
        // Lets coroutine cancellation propagate; other failures are wrapped with the archive name.
        throw ce
    } catch (t: Throwable) {
        throw Exception("Can't untar $archiveFile", t)
    }
}

/**
 * Decompresses the whole archive once just to count entries. Links count as files because they are
 * not directories.
 */
private fun listTarGzEntries(tagGzFile: File, excludeFileList: List<String>): List<String> {
    var entry: TarArchiveEntry?
    val files = mutableListOf<String>()

    tagGzFile.inputStream().use { fis ->
        GzipCompressorInputStream(fis).use { gis ->
            TarArchiveInputStream(gis).use { fis ->
                while (fis.nextTarEntry.also { entry = it } != null) {
                    if (!entry!!.isDirectory && !excludeFileList.contains(File(entry!!.name).name)) {
                        files.add(entry!!.name)
                    }
                }
            }
        }
    }

    // Sorted, so the result does not depend on entry order in the archive.
    return files.sorted().toList()
}

/**
 * Resolves the name against the normalized base and rejects results outside it. For example, base
 * /out with name ../x gives /x, which throws.
 */
private fun resolveArchiveEntry(base: Path, entryName: String): Path {
    val normalizedBase = base.toAbsolutePath().normalize()
    val resolved = normalizedBase.resolve(entryName).normalize()
    if (!resolved.startsWith(normalizedBase))
        throw Exception("Archive entry $entryName is outside of $normalizedBase")
    // An entry under a link that the archive made earlier would be written wherever that link points
    var parent = resolved.parent
    // Checks each folder between the entry and base. If the archive earlier created lib as a link,
    // then lib/x is rejected. The base itself is not checked.
    while (parent != null && parent != normalizedBase) {
        if (Files.isSymbolicLink(parent))
            throw Exception("Archive entry $entryName is outside of $normalizedBase")
        parent = parent.parent
    }
    return resolved
}

/**
 * Returns false for every directory, whatever the list holds.
 */
private fun isZipEntryIncluded(list: List<String>, entry: ZipEntry): Boolean {
    return !entry.isDirectory && !list.contains(File(entry.name).name)
}

/**
 * Returns the raw entry name, with its folders, as used in the sorted listing.
 */
private fun getEntryName(entry: ZipEntry): String? {
    return entry.name
}
