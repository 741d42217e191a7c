/*
 * Runs one external command as a suspendable closure, waits for it to finish and returns its
 * captured stdout, stderr and exit state, with trace logging before and after the run.
 */
package com.jetbrains.rider.macos

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import kotlinx.coroutines.CoroutineScope

internal class IOSLocalSessionHandlerCompanionRunCmdClosure2(private val cmd: GeneralCommandLine) : suspend (CoroutineScope) -> ProcessOutput {
    override suspend fun invoke(scope: CoroutineScope): ProcessOutput {
        if (IOSLocalSessionHandler.logger.isTraceEnabled)
            IOSLocalSessionHandler.logger.trace("Start and wait commandLine $cmd")

        // The timeout is 60 * 3 * 1000 = 180000 ms, or three minutes. Passing true destroys the
        // process on timeout, and whatever output was captured is still returned.
        val output = CapturingProcessHandler(cmd).runProcess(60 * 3 * 1000, true)

        if (IOSLocalSessionHandler.logger.isTraceEnabled)
            IOSLocalSessionHandler.logger.trace("$cmd output: ${output.stdout}")
        if (IOSLocalSessionHandler.logger.isTraceEnabled)
            IOSLocalSessionHandler.logger.trace("$cmd errors: ${output.stderr}")
        if (IOSLocalSessionHandler.logger.isTraceEnabled)
            IOSLocalSessionHandler.logger.trace("Finished running $cmd")

        return output
    }
}
