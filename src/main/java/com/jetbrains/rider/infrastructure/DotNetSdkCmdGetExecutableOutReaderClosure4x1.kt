package com.jetbrains.rider.infrastructure

import kotlinx.coroutines.CoroutineScope
import java.io.InputStreamReader

// Copies the process's standard output into the given builder, one line at a time
internal class DotNetSdkCmdGetExecutableOutReaderClosure4x1(
    private val process: Process,
    private val output: StringBuilder
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // readLines blocks until the process closes its output stream, so nothing is appended
        // until the process has finished writing.
        InputStreamReader(process.inputStream, Charsets.UTF_8).readLines().forEach {
            output.appendLine(it)
        }
    }
}
