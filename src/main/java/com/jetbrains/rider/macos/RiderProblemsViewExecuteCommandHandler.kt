/*
 * Handles problems-view actions that run a shell command as a suggested fix. Only
 * RdProblemsViewExecuteCommandAction instances are accepted, and each is shown under its title in
 * the possible-solution category. Executing one builds a command line from its parts and
 * optionally wraps it for elevated privileges. The command then runs to completion. On exit code 0
 * the user is asked to restart the IDE; any other exit code is logged as a warning.
 */
package com.jetbrains.rider.macos

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.project.Project
import com.intellij.util.ui.RestartDialogImpl
import com.jetbrains.cidr.xcode.XCLog
import com.jetbrains.rd.ide.model.RdProblemsViewActionBase
import com.jetbrains.rd.ide.model.RdProblemsViewExecuteCommandAction
import com.jetbrains.rider.problemsView.actions.handlers.RiderProblemsViewActionsHandler
import com.jetbrains.rider.problemsView.views.ProblemsViewActionCategory

class RiderProblemsViewExecuteCommandHandler : RiderProblemsViewActionsHandler {
    override fun isApplicable(action: RdProblemsViewActionBase): Boolean {
        return action is RdProblemsViewExecuteCommandAction
    }

    override fun present(action: RdProblemsViewActionBase): String {
        // Any other action type fails here with IllegalStateException, so isApplicable is what
        // keeps such actions away from this method.
        check(action is RdProblemsViewExecuteCommandAction) { "action in not a ${RdProblemsViewExecuteCommandAction::class.simpleName}" }
        return action.title
    }

    override fun getPresentCategory(action: RdProblemsViewActionBase): ProblemsViewActionCategory {
        return ProblemsViewActionCategory.POSSIBLE_SOLUTION
    }

    override fun execute(action: RdProblemsViewActionBase, project: Project) {
        check(action is RdProblemsViewExecuteCommandAction) { "action in not a ${RdProblemsViewExecuteCommandAction::class.simpleName}" }

        val commandLine = buildCommandLine(action)
        // Blocks the calling thread until the process exits. A non-zero exit code is only logged,
        // together with the command string and the captured output, and no error is shown to the
        // user.
        val executionResult = ExecUtil.execAndGetOutput(commandLine)
        if (executionResult.exitCode == 0) {
            RestartDialogImpl.showRestartRequired()
        } else {
            XCLog.LOG.warn("Failed to execute command: ${commandLine.commandLineString}\n$executionResult")
        }
    }

    private fun buildCommandLine(action: RdProblemsViewExecuteCommandAction): GeneralCommandLine {
        val commandLine = GeneralCommandLine(action.commandParts)
        if (!action.sudo) return commandLine

        // The privilege prompt falls back to the action title when no dedicated sudo prompt is
        // given.
        val sudoCommand = action.sudoPrompt ?: action.title
        return ExecUtil.sudoCommand(commandLine, sudoCommand)
    }
}
