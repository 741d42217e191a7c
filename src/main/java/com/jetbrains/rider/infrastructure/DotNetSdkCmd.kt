/*
 * Builds command lines for .NET SDK bootstrap scripts (files with the .cmd extension) and resolves
 * such a script to the executable it really runs. getCommandWithArguments wraps a .cmd script in
 * cmd.exe /c on Windows or /bin/sh elsewhere, and passes other paths through unchanged.
 * getExecutable reuses it to run "dotnet fsi" on a temporary F# script through the bootstrap
 * script, then takes the last line of standard output as the executable path and deletes the
 * temporary file. No state is kept between calls.
 */
package com.jetbrains.rider.infrastructure

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.absolute
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.ApiStatus

private val logger = logger<DotNetSdkCmd>()

/**
 * A generic helper for launching the `.NET` SDK.
 *
 * This utility knows how to structure invocations of SDK bootstrap scripts.
 *
 * All its properties and class members are subject to change in the future and should not be used.
 * This class is a part of unsupported internal API.
 */
@ApiStatus.Internal
object DotNetSdkCmd {
    // Only the extension is checked, and the comparison is case-sensitive, so "dotnet.CMD" or a
    // file with no extension is not treated as a bootstrap script.
    @JvmStatic
    fun isSdkScript(scriptPath: Path): Boolean = scriptPath.extension == "cmd"

    /**
     * 为给定脚本构造一个 [命令行][CommandLine]。
     *
     * 根据脚本的路径和所使用的操作系统，其结果也会有所不同：
     *
     * - 如果 [脚本路径][script] **不是** SDK 引导脚本（即不以 `.cmd` 结尾），
     *   则产生的命令行只会调用给定的 [脚本][script]，并将给定的 [参数][arguments] 原样传递。
     * - 否则，将调用一个 shell。在 Windows 上，这是通过 `cmd.exe` 完成的；
     *   在其他系统上，则通过 `/bin/sh`。
     */
    @JvmStatic
    fun getCommandWithArguments(script: Path, arguments: List<String>): CommandLine {
        if (!isSdkScript(script)) {
            if (logger.isTraceEnabled) logger.trace("Path \"$script\" is not an SDK bootstrap script. Fall back to running it directly.")
            return CommandLine(script, arguments)
        }

        if (logger.isTraceEnabled) logger.trace("Bootstrapping the runtime script \"$script\" via shell.")
        if (SystemInfo.isWindows) {
            val shell = PathEnvironmentVariableUtil.findInPath("cmd.exe")?.toPath()?.absolute()
                ?: return CommandLine(script, arguments).also {
                    logger.warn("Cannot find cmd.exe in PATH. Fall back to running \"$script\" directly.")
                }
            // Example: script C:\sdk\dotnet.cmd with arguments [--info] yields cmd.exe /c
            // C:\sdk\dotnet.cmd --info.
            return CommandLine(shell, listOf("/c", script.toString()) + arguments)
        } else {
            val shell = Path("/bin/sh")
            // A missing /bin/sh only logs a warning. The command line is still built, and any
            // failure shows up when it is started.
            if (!shell.isRegularFile()) logger.warn("Cannot find shell at \"$shell\". Will try running it nevertheless. Expect troubles.")
            return CommandLine(shell.absolute(), listOf(script.toString()) + arguments)
        }
    }


    /**
     * If [script] is a script that bootstraps the .NET SDK, try falling back
     * to an actual runnable executable.
     *
     * @see isSdkScript
     */
    @JvmStatic
    fun getExecutable(
        script: Path,
        customizeProcess: ((ProcessBuilder) -> Unit)? = null
    ): Path {
        if (!isSdkScript(script)) {
            if (logger.isTraceEnabled) logger.trace("Path \"$script\" is not an SDK bootstrap script. Fall back to running it directly.")
            return script
        }

        if (logger.isTraceEnabled) logger.trace("Searching for the executable for the SDK bootstrap script \"$script\".")
        // The script prints System.Environment.ProcessPath, which is the path of the process
        // running fsi and so the executable the bootstrap script ends up launching.
        val fsx = Files.createTempFile("dotnet-sdk-bootstrap", ".fsx").also {
            it.writeText("printfn \"%s\" System.Environment.ProcessPath")
        }

        if (logger.isTraceEnabled) logger.trace("F# script initialized: \"$fsx\".")
        // The words "dotnet fsi <temp file>" become arguments to the bootstrap script and are
        // appended after it in the shell invocation.
        val commandLine = getCommandWithArguments(script, listOf("dotnet", "fsi", fsx.toString()))

        return try { runBlocking {
            val process = commandLine.run {
                // customizeProcess may adjust the builder, for example its environment or working
                // directory, before both streams are piped and the process starts.
                ProcessBuilder(listOf(executable.toString()) + arguments).also { customizeProcess?.invoke(it) }
            }.redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()
            val output = StringBuilder()
            val err = StringBuilder()
            val outDeferred = async(Dispatchers.IO, block = DotNetSdkCmdGetExecutableOutReaderClosure4x1(process, output))
            // Standard error is read concurrently so that a full pipe cannot stall the child while
            // the exit is awaited.
            val errDeferred = async(Dispatchers.IO) {
                process.errorStream.reader(Charsets.UTF_8).readLines().forEach { err.append(it).append('\n') }
            }
            // The wait is capped at one hour, and a null result means the timeout elapsed.
            val exit = withTimeoutOrNull(1.hours, DotNetSdkCmdGetExecutableExitCodeClosure4x1(process))
            if (exit == null) {
                logger.error("Failed to wait for the process to exit. Will try to kill it.")
                process.destroyForcibly()
                // Killing the process closes its pipes, which lets both readers finish. The
                // partial output can then be logged before error() throws IllegalStateException.
                outDeferred.await()
                errDeferred.await()
                logger.info("Current output: ${output}")
                logger.warn("Current error: ${err}")
                error("Unable to determine dotnet executable path.")
            } else {
                outDeferred.await()
                errDeferred.await()
                if (exit != 0) {
                    logger.error("Process exit code $exit.")
                    // Output is logged at info level here only when trace is off, because the
                    // trace statement below covers it otherwise.
                    if (!logger.isTraceEnabled) {
                        logger.info("Current output: $output")
                        logger.info("Current error: $err")
                    }
                }
                if (logger.isTraceEnabled) logger.trace("Current output: $output")
                // A non-zero exit still reaches this line, and only the last line after trimming
                // is used. For example, output "Welcome\n/opt/dotnet/dotnet\n" yields
                // /opt/dotnet/dotnet. A path that is not a regular file is logged but still
                // returned.
                Path(output.trim().lines().last().trim()).also { path ->
                    if (!path.isRegularFile()) logger.error("Invalid path to dotnet executable: \"$path\".")
                }
            }
        }
        } finally {
            // This runs on success, on timeout and on exception, so the temporary .fsx file is
            // removed in every case.
            Files.deleteIfExists(fsx)
        }
    }

    // getExecutable passes the executable to ProcessBuilder first, followed by the arguments in
    // list order.
    data class CommandLine(val executable: Path, val arguments: List<String>)
}
