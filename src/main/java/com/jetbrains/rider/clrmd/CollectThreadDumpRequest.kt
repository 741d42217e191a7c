package com.jetbrains.rider.clrmd

import com.jetbrains.rd.platform.diagnostics.ThreadDumpResult
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Why a CLR thread dump is collected: asked by the user or taken automatically for diagnostics.
 * Throttling skips a pid whose dump was taken a short while ago, unless it is suppressed.
 */
data class CollectThreadDumpRequest(
  val description: String,
  val isUserRequest: Boolean,
  val suppressThrottling: Boolean,
  val allowMainThread: Boolean
) {
  companion object {
    fun user(): CollectThreadDumpRequest = CollectThreadDumpRequest("requested by the user", true, true, false)
    fun automaticDiagnostics(description: String): CollectThreadDumpRequest = CollectThreadDumpRequest(description, false, false, false)
    fun automaticDiagnosticsSuppressThrottling(description: String): CollectThreadDumpRequest = CollectThreadDumpRequest(description, false, true, false)
    fun automaticAllowMainThread(description: String): CollectThreadDumpRequest = CollectThreadDumpRequest(description, false, false, true)
  }
}

/** Dumps of the given processes; a pid whose dump failed or was throttled has no entry. */
suspend fun requestThreadDumpForClrProcesses(request: CollectThreadDumpRequest, pids: LongArray, dumpDir: File? = null): Map<Long, ThreadDumpResult> =
  ClrStackWorkerUtil.requestThreadDumpForClrProcesses(request, pids.toTypedArray(), dumpDir)
    .mapNotNull { (pid, dump) -> dump?.let { pid to it } }.toMap()

suspend fun requestThreadDumpForClrProcesses(request: CollectThreadDumpRequest, pid: Long, dumpDir: File? = null): ThreadDumpResult? =
  requestThreadDumpForClrProcesses(request, longArrayOf(pid), dumpDir)[pid]

fun requestThreadDumpForClrProcessesBlocking(request: CollectThreadDumpRequest, pids: LongArray, dumpDir: File? = null): Map<Long, ThreadDumpResult> =
  runBlocking { requestThreadDumpForClrProcesses(request, pids, dumpDir) }

fun requestThreadDumpForClrProcessesBlocking(request: CollectThreadDumpRequest, pid: Long, dumpDir: File? = null): ThreadDumpResult? =
  runBlocking { requestThreadDumpForClrProcesses(request, pid, dumpDir) }
