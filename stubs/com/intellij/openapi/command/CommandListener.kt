// Stand-in for the host platform's CommandListener: told on the application's bus when a command starts and finishes.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/** A command that started or finished: its project and name. */
class CommandEvent(val commandProcessor: CommandProcessor, val project: Project?, val commandName: String?)

interface CommandListener {
  fun commandStarted(event: CommandEvent) {}
  fun commandFinished(event: CommandEvent) {}

  companion object {
    @JvmField
    val TOPIC: Topic<CommandListener> = Topic(CommandListener::class.java)
  }
}
