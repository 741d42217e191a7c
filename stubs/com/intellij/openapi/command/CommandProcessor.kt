// Stand-in for the host platform's CommandProcessor: runs named commands with their undo group id, and keeps
// the undo steps they made (consecutive commands of one group id merge into one step).
package com.intellij.openapi.command

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }

/** A command that was started and not yet finished. */
interface CommandToken {
  val project: Project?
}

/** One step of undo: the commands merged into it, by name, and the group id they shared. */
data class UndoStep(val project: Project?, val names: List<String?>, val groupId: Any?)

open class CommandProcessor {
  private class Command(override val project: Project?, var name: String?, var groupId: Any?, val transparent: Boolean) : CommandToken {
    var split = false
  }

  private val commands = ArrayDeque<Command>()
  private val steps = java.util.concurrent.CopyOnWriteArrayList<UndoStep>()
  private var mergeGlobalCommands = 0

  val currentCommand: Any? get() = commands.lastOrNull()
  var currentCommandName: String?
    get() = commands.lastOrNull()?.name
    set(value) {
      commands.lastOrNull()?.name = value
    }
  var currentCommandGroupId: Any?
    get() = commands.lastOrNull()?.groupId
    set(value) {
      commands.lastOrNull()?.groupId = value
    }
  val currentCommandProject: Project? get() = commands.lastOrNull()?.project
  val isUndoTransparentActionInProgress: Boolean get() = commands.any { it.transparent }
  val isCommandInProgress: Boolean get() = commands.any { !it.transparent }

  /** The undo steps made so far, oldest first. */
  val undoSteps: List<UndoStep> get() = steps.toList()

  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) =
    executeCommand(project, runnable, name, groupId, UndoConfirmationPolicy.DEFAULT)

  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?, policy: UndoConfirmationPolicy) {
    val token = startCommand(project, name, groupId, policy) ?: return runnable.run()
    try {
      runnable.run()
    } finally {
      finishCommand(token, null)
    }
  }

  fun runUndoTransparentAction(action: Runnable) {
    withUndoTransparentAction().use { action.run() }
  }

  /** Changes made until the token is finished join the step around them instead of making one. */
  fun withUndoTransparentAction(): AccessToken {
    val command = Command(null, null, null, true)
    commands.addLast(command)
    return object : AccessToken() {
      override fun finish() {
        check(commands.lastOrNull() === command) { "Undo-transparent action is not the one running" }
        commands.removeLast()
      }
    }
  }

  /** Until the token is finished, a command merges into the step before it whenever both have the same group id. */
  fun allowMergeGlobalCommands(): AccessToken {
    mergeGlobalCommands++
    return object : AccessToken() {
      override fun finish() {
        mergeGlobalCommands--
      }
    }
  }

  /** Starts a command; null when a command is running already (the changes then belong to that one). */
  fun startCommand(project: Project?, name: String?, groupId: Any?, policy: UndoConfirmationPolicy): CommandToken? {
    if (isCommandInProgress) return null
    if (project != null) com.intellij.openapi.command.undo.UndoManager.getInstance(project)
    return Command(project, name, groupId, false).also { commands.addLast(it) }
  }

  /** Ends the running command's undo step here: what it changes from now on is a step of its own. */
  fun splitCurrentCommand() {
    val command = commands.lastOrNull { !it.transparent } ?: return
    recordStep(command)
    command.split = true
  }

  fun finishCommand(token: CommandToken, throwable: Throwable?) {
    check(commands.lastOrNull() === token) { "Command $token is not the one running" }
    val command = commands.removeLast()
    if (commands.isNotEmpty()) return
    recordStep(command)
    ApplicationManager.getApplication()?.messageBus?.syncPublisher(CommandListener.TOPIC)?.commandFinished(CommandEvent(this, command.project, command.name))
  }

  private fun recordStep(command: Command) {
    val last = steps.lastOrNull()
    if (!command.split && last != null && command.groupId != null && last.groupId == command.groupId && last.project == command.project)
      steps[steps.size - 1] = last.copy(names = last.names + command.name)
    else
      steps.add(UndoStep(command.project, listOf(command.name), command.groupId))
  }

  companion object {
    @JvmStatic
    fun getInstance(): CommandProcessor = ApplicationManager.getApplication().getService(CommandProcessorEx::class.java)
  }
}

/** The host's implementation type; the stand-in keeps all state in [CommandProcessor]. */
@com.intellij.openapi.components.Service
class CommandProcessorEx : CommandProcessor()
