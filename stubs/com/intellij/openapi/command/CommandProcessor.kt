// Stand-in for the host platform's CommandProcessor: runs named commands, one at a time, with their undo group id.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }

/** A command that was started and not yet finished. */
interface CommandToken {
  val project: Project?
}

open class CommandProcessor {
  private class Command(override val project: Project?, val name: String?, val groupId: Any?, val policy: UndoConfirmationPolicy) : CommandToken

  private val commands = ArrayDeque<Command>()

  /** Whether the command being run is the first of the running nest. */
  val currentCommand: Any? get() = commands.lastOrNull()
  val currentCommandName: String? get() = commands.lastOrNull()?.name
  val currentCommandGroupId: Any? get() = commands.lastOrNull()?.groupId
  val currentCommandProject: Project? get() = commands.lastOrNull()?.project
  val isUndoTransparentActionInProgress: Boolean get() = commands.any { it.name == TRANSPARENT }

  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) =
    executeCommand(project, runnable, name, groupId, UndoConfirmationPolicy.DEFAULT)

  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?, policy: UndoConfirmationPolicy) {
    val token = startCommand(project, name, groupId, policy)
    try {
      runnable.run()
    } finally {
      finishCommand(token, null)
    }
  }

  fun runUndoTransparentAction(action: Runnable) = executeCommand(null, action, TRANSPARENT, null)

  fun startCommand(project: Project?, name: String?, groupId: Any?, policy: UndoConfirmationPolicy): CommandToken =
    Command(project, name, groupId, policy).also { commands.addLast(it) }

  fun finishCommand(token: CommandToken, throwable: Throwable?) {
    check(commands.lastOrNull() === token) { "Command $token is not the one running" }
    commands.removeLast()
  }

  companion object {
    private const val TRANSPARENT = "<undo transparent>"

    @JvmStatic
    fun getInstance(): CommandProcessor = ApplicationManager.getApplication().getService(CommandProcessorEx::class.java)
  }
}

/** The host's implementation type; the stand-in keeps all state in [CommandProcessor]. */
@com.intellij.openapi.components.Service
class CommandProcessorEx : CommandProcessor()
