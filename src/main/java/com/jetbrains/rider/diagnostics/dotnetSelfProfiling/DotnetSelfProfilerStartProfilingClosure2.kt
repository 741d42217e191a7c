package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.io.Compressor
import com.jetbrains.rider.diagnostics.ProfilerArgs
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Takes a snapshot of the profiled process and returns the snapshot file, or its zip archive when compression is on.
 */
internal class DotnetSelfProfilerStartProfilingClosure2(
  private val profilerArgs: ProfilerArgs,
  private val profiledProcess: ProfiledProcessInfo,
  private val profiler: DotnetSelfProfiler,
  private val onStatusChange: suspend (DotnetSelfProfiler.ProfilingStatus) -> Unit
) : suspend (CoroutineScope) -> File {
  override suspend fun invoke(scope: CoroutineScope): File {
    val profiledProcessKind = profilerArgs.kind
    // The timestamp uses hyphens instead of colons so the name stays valid as a file name on all
    // platforms.
    val snapshotFileName = "$profiledProcess ${profilerArgs.kind} ${OffsetDateTime.now()
              .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"))}"
    val snapshotFile = profiler.prepareSnapshotFilePath(snapshotFileName, profiledProcessKind)
    val executableProfilerCommandLine = DotnetSelfProfiler.attachProfilerCommandLine(profilerArgs, profiledProcess.pid, snapshotFile)

    val dotTraceProcess: OSProcessHandler = profiler.createProfilerProcessHandler(executableProfilerCommandLine)

    // Collects status updates and forwards them to the action
    val flowBuffer = MutableSharedFlow<DotnetSelfProfiler.ProfilingStatus>()
    // Starting undispatched subscribes the consumer before any status is emitted; a shared flow
    // without replay would drop earlier values.
    val bufferConsumerJob = scope.launch(
      start = CoroutineStart.UNDISPATCHED,
      block = DotnetSelfProfilerStartProfilingFlowJobClosure2x1(flowBuffer, onStatusChange)
    )

    return try {
      // A false result means no snapshot was written, which is reported as an error.
      if (!profiler.startProfilingInternal(flowBuffer, dotTraceProcess, profiledProcessKind)) {
        error("Snapshot has not been taken")
      }

      if (profiler.compressFile) {
        val dirPath = snapshotFile.parentFile
        val zipPath = profiler.getZipFileName(dirPath, snapshotFileName)

        Compressor.Zip(zipPath).use {
          // The whole parent directory is archived, not only the snapshot file.
          it.addDirectory(snapshotFile.parentFile)
        }
        zipPath
      }
      else snapshotFile
    } catch (cancel: CancellationException) {
      // Cancellation is logged only as a warning and rethrown so cancellation still propagates.
      scope.thisLogger().warn("Get snapshot cancelled for process: $profiledProcess", cancel)
      throw cancel
    }
    catch (error: Throwable) {
      scope.thisLogger().error("Failed to get snapshot for process: $profiledProcess", error)
      throw error
    }
    finally {
      // Runs on success, failure and cancellation: stops the status consumer and kills the
      // profiler process.
      bufferConsumerJob.cancel()
      dotTraceProcess.destroyProcess()

      if (profiler.compressFile) {
        // With compression the snapshot directory is deleted, leaving only the zip; this also
        // happens when zipping failed.
        snapshotFile.parentFile.deleteRecursively()
      }
    }
  }
}
