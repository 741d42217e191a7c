/*
 * Builds a temporary .tar.xz archive of the recent text logs under a logs directory, plus optional
 * project troubleshooting info. packLogsImpl walks the directory and filters each file by real
 * path, extension and age. It copies each file that passes, then streams the copy into a tar
 * entry. Copies larger than maxSizeToCopy are cut to a head, a fixed notice and a tail, and the
 * entry size is computed beforehand to match exactly. packLogs supplies the IDE log path, a 40 MiB
 * limit and progress cancellation.
 */
package com.jetbrains.rider.ea

import com.intellij.ide.troubleshooting.CompositeGeneralTroubleInfoCollector
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.troubleshooting.TroubleInfoCollector
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.jetbrains.annotations.ApiStatus
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Date
import kotlin.math.max
import kotlin.math.min

internal object LogPacker {

    private val logger = Logger.getInstance(LogPacker::class.java)
    /**
     * Read buffer size used by writeHead and writeFrom, 512 KiB per read.
     */
    private const val CHUNK_SIZE = 512 * 1024

    @ApiStatus.Internal
    fun packLogsImpl(
        project: Project?,
        logsDirectory: File,
        maxSizeToCopy: Long,
        checkForInterrupt: () -> Unit
    ): File {
        val currentTime = System.currentTimeMillis()
        // The archive is a temp file scheduled for deletion on JVM exit, and the caller owns it
        // after return.
        val attachment = FileUtil.createTempFile("rider-logs-attachment", ".tar.xz", true)
        attachment.deleteOnExit()

        // This notice is inserted between head and tail of truncated logs. With the 40 MiB limit,
        // 41943040 / 2 / 1024 / 1024 gives "first and last 20 megabytes".
        val troubleshootingInfo = buildString {
            appendLine()
            appendLine("-----------------------------------------------------------------------")
            appendLine("Log file is truncated, showing only first and last ${maxSizeToCopy / 2 / 1024 / 1024} megabytes.")
            appendLine("In order to access full log please use 'Collect Logs' action and attach it manually.")
            appendLine("-----------------------------------------------------------------------")
        }.encodeToByteArray()

        // LZMA2 preset 2 favors speed over ratio. POSIX long-file mode allows entry paths longer
        // than the classic 100-character tar limit.
        attachment.outputStream().buffered(150 * 1024).use { attachmentOutputStream ->
            TarArchiveOutputStream(XZOutputStream(attachmentOutputStream, LZMA2Options(2))).use { tar ->
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)

                for (file in logsDirectory.walk()) {
                    // The callback can throw to abort packing, and the use blocks then close the
                    // tar and file streams.
                    checkForInterrupt()

                    // Files whose real path cannot be resolved are skipped. Symlinks that resolve
                    // outside logsDirectory are excluded by the strict ancestor check.
                    val actual = runCatching { file.toPath().toRealPath().toFile() }.getOrNull() ?: continue
                    if (!FileUtil.isAncestor(logsDirectory, actual, true))
                        continue

                    if (file.isFile) {
                        // Only text-like log files and thread dumps are archived. The suffix match
                        // ignores case.
                        val useful = listOf(".txt", ".log", ".err", ".out", ".tdump").any { file.name.endsWith(it, ignoreCase = true) }
                        if (!useful) continue

                        // Files last modified more than one day before packing started are left
                        // out.
                        if (Duration.ofMillis(currentTime - file.lastModified()) > Duration.ofDays(1))
                            continue

                        // Sizing and writing both use this copy, which keeps the entry size equal
                        // to the bytes actually written even if the live log keeps growing.
                        val logFileCopy = FileUtil.createTempFile(file.name, ".tmp")
                        try {
                            if (!copyLogFile(file, logFileCopy))
                                // A failed copy skips the file. The finally block still deletes
                                // the temp copy on this continue.
                                continue

                            // Despite its name, this value is the file's path relative to
                            // logsDirectory, used as the entry name.
                            val size = file.toRelativeString(logsDirectory)
                            val entry = TarArchiveEntry(size)
                            entry.setModTime(file.lastModified())
                            // Tar entries need their exact size up front. For example, a 50 MiB
                            // copy with a 40 MiB limit gets 20 MiB head + notice + 20 MiB tail =
                            // 40 MiB + notice length.
                            entry.size = if (logFileCopy.length() <= maxSizeToCopy) logFileCopy.length() else maxSizeToCopy + troubleshootingInfo.size
                            tar.putArchiveEntry(entry)

                            RandomAccessFile(logFileCopy, "r").use { logFileCopyRaf ->
                                if (logFileCopyRaf.length() <= maxSizeToCopy) {
                                    writeFrom(logFileCopyRaf, 0, tar)
                                } else {
                                    // For an odd limit the tail gets the extra byte, so head plus
                                    // tail always equals maxSizeToCopy.
                                    val headLength = maxSizeToCopy / 2
                                    val tailLength = maxSizeToCopy - headLength
                                    writeHead(logFileCopyRaf, headLength, tar)
                                    tar.write(troubleshootingInfo, 0, troubleshootingInfo.size)
                                    // The tail starts tailLength bytes before the end, so the head
                                    // and tail never overlap when the file exceeds the limit.
                                    val tailStart = max(0L, logFileCopyRaf.length() - tailLength)
                                    writeFrom(logFileCopyRaf, tailStart, tar)
                                }
                            }
                            tar.closeArchiveEntry()
                        }
                        finally {
                            logFileCopy.delete()
                        }
                    }
                }

                // Troubleshooting info is added as a last entry only when a project is given.
                val troubleInfo = collectTroubleInfo(project)
                if (troubleInfo != null) {
                    val entry = TarArchiveEntry("troubleshooting.txt");
                    val bytes = troubleInfo.toString().toByteArray(StandardCharsets.UTF_8)
                    entry.modTime = Date(System.currentTimeMillis())
                    entry.size = bytes.size.toLong()
                    tar.putArchiveEntry(entry)
                    tar.write(bytes)
                    tar.closeArchiveEntry()
                }
            }
        }

        return attachment
    }

    /**
     * Returns false instead of throwing, so one unreadable log does not abort the whole archive.
     */
    private fun copyLogFile(logFile: File, logFileCopy: File): Boolean {
        try {
            FileUtil.copyFileOrDir(logFile, logFileCopy, false)
        }
        catch (t: Throwable) {
            //skip this log and go on with the next one
            logger.warn(t)
            return false
        }
        return true
    }

    /**
     * Writes exactly bytesToWrite bytes from the file start, or fewer if the file ends first.
     * Whole chunks are written while they stay below the limit, and then only the leftover part of
     * the last chunk.
     */
    private fun writeHead(raf: RandomAccessFile, bytesToWrite: Long, tar: TarArchiveOutputStream) {
        val buffer = ByteArray(CHUNK_SIZE)
        var actualBytesRead = raf.read(buffer)
        var totalBytesRead = 0L
        while (actualBytesRead >= 0 && totalBytesRead + actualBytesRead < bytesToWrite) {
            tar.write(buffer, 0, actualBytesRead)
            totalBytesRead += actualBytesRead
            actualBytesRead = raf.read(buffer)
        }
        // When the read loop ended at end of file, actualBytesRead is -1, min yields a
        // non-positive value and nothing more is written. For example, a limit of 20 MiB with 512
        // KiB chunks writes 39 full chunks, then 524288 bytes of the 40th.
        val remainingBytes = min(actualBytesRead.toLong(), bytesToWrite - totalBytesRead).toInt()
        if (remainingBytes > 0) {
            tar.write(buffer, 0, remainingBytes)
        }
    }

    /**
     * Copies everything from position to end of file, which is also how an untruncated file is
     * written from offset 0.
     */
    private fun writeFrom(raf: RandomAccessFile, position: Long, tar: TarArchiveOutputStream) {
        raf.seek(position)
        val buffer = ByteArray(CHUNK_SIZE)
        var actualBytesRead = raf.read(buffer)
        while (actualBytesRead >= 0) {
            tar.write(buffer, 0, actualBytesRead)
            actualBytesRead = raf.read(buffer)
        }
    }

    /**
     * Returns null when there is no project. Otherwise it concatenates the general collector's
     * output with each registered extension's output, each extension followed by a newline.
     */
    private fun collectTroubleInfo(project: Project?): StringBuilder? {
        var troubleInfo: StringBuilder? = null

        if (project != null) {
            troubleInfo = StringBuilder()

            troubleInfo.append(CompositeGeneralTroubleInfoCollector().collectInfo(project))
            for (collector in TroubleInfoCollector.EP_SETTINGS.extensions) {
                troubleInfo.append(collector.collectInfo(project)).append('\n')
            }
        }

        return troubleInfo
    }

    fun packLogs(project: Project?): File {
        // The 40 MiB limit splits into 20 MiB head and tail. Cancellation goes through the IDE
        // progress manager, so packing stops when the surrounding progress is cancelled.
        return packLogsImpl(project, File(PathManager.getLogPath()), 40 * 1024 * 1024.toLong(), ::checkCancelled)
    }
    
    private fun checkCancelled() {
        ProgressManager.checkCanceled()
    }
}
