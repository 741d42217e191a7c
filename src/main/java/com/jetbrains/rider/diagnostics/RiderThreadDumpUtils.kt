/*
 * Asks running backend processes for thread dumps and turns the resulting files into attachment
 * data. The public entry point collects a result that maps each process id to an optional dump
 * file. The attachment variant then reads every present file into text, prefixed by a header
 * naming the provider and the process.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.diagnostics.ThreadDumpsResult
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.toPersistentSet
import java.io.File

class RiderThreadDumpUtils {
    companion object {
        suspend fun requestBackendThreadDump(requestDescription: String): ThreadDumpsResult {
            // Fails fast unless called on a background thread with no read access held.
            ThreadingAssertions.assertBackgroundThread()
            ThreadingAssertions.assertNoReadAccess()
            val threadDumpRequest = CollectThreadDumpRequest.automaticDiagnostics(requestDescription)
            val pidToResult = RiderEnvironment.requestThreadDumpForRunningRiderBackends(threadDumpRequest)
            // The provider name recorded with every dump is the simple class name of
            // RiderBackendThreadDumper, not of this class.
            return ThreadDumpsResult(RiderBackendThreadDumper::class.simpleName.toString(), pidToResult)
        }

        suspend fun requestBackendThreadDumpAsAttachments(requestDescription: String): ImmutableSet<ThreadDumpData> {
            val result = requestBackendThreadDump(requestDescription)
            return toAttachmentSet(result)
        }

        private fun toAttachmentSet(threadDumpResult: ThreadDumpsResult): PersistentSet<ThreadDumpData> {
            return buildSet {
                for ((pid, dumpResult) in threadDumpResult.pidToDump) {
                    // Processes whose dump result is null produce no attachment.
                    if (dumpResult != null)
                        add(createDumpData(
                            dumpResult.file.name,
                            threadDumpResult.providerName,
                            dumpResult.file,
                            pid.toLong()))
                }
            }.toPersistentSet()
        }

        private fun createDumpData(filePath: String,
                                   threadDumpProviderName: String?,
                                   file: File,
                                   pid: Long): ThreadDumpData {
            val content = buildString {
                append("Thread dumps collected by '$threadDumpProviderName' provider for process $pid:")
                append('\n')
                // The whole dump file is read into memory; a missing or unreadable file throws and
                // aborts building the set.
                append(file.readText())
                append('\n')
            }
            return ThreadDumpData(filePath, content)
        }
    }
}
