package com.jetbrains.rider.infrastructure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Waits for the process to exit and gives its exit code; cancelling the wait interrupts it.
internal class DotNetSdkCmdGetExecutableExitCodeClosure4x1(private val process: Process) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = runInterruptible(Dispatchers.IO) { process.waitFor() }
}
