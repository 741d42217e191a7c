/*
 * Turns commands announced through the backend protocol model into IntelliJ command-processor
 * commands for one client app session. ProtocolListener connects the host to the model's
 * current-command property when the documents model extension is created. Each non-null descriptor
 * is then skipped or opened as a command. It is skipped while suppressed, or when the patch engine
 * is on and its name is ignored. An opened command's token is finished when that descriptor's
 * lifetime ends. suppress and setCustomUndoConfirmationPolicy are lifetime-scoped and must run on
 * the dispatch thread; the custom policy applies to commands started while it is installed.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.CommandProcessorEx
import com.intellij.openapi.command.CommandToken
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.impl.TypedActionImpl
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.CommandDescriptor
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdCommandProcessor
import com.jetbrains.rd.ide.model.rdCommandProcessor
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

/**
 * One instance per ClientAppSession, looked up through the session's service container; its
 * command subscription lasts for serviceLifetime.
 */
class FrontendCommandsHost(val session: ClientAppSession) : LifetimedService() {
  private val LOG = Logger.getInstance(FrontendCommandsHost::class.java)

  companion object {
    fun getInstance(project: Project): FrontendCommandsHost {
      return getInstance(project.getFrontendProjectSession().appSession)
    }

    fun getInstance(session: ClientAppSession) : FrontendCommandsHost {
      // Throws IllegalStateException instead of returning null when the session has no such
      // service.
      return session.getService(FrontendCommandsHost::class.java) ?: error("Can't find service for $session")
    }

    // The cast throws ClassCastException unless the registered processor is a CommandProcessorEx,
    // which the token-based startCommand and finishCommand calls need.
    private fun obtainCommandProcessor() = CommandProcessor.getInstance() as CommandProcessorEx

    private fun handleCommand(host: FrontendCommandsHost, lt: Lifetime, cmdDescriptor: CommandDescriptor) {
      // A command arriving while suppressed is dropped, not deferred: it is not replayed when
      // suppression ends.
      if (host.suppressionReqs > 0) {
        if (host.LOG.isTraceEnabled) {
          host.LOG.trace("Command execution is suppressed, skipping command with name ${cmdDescriptor.name}.")
        }
        return
      }

      if (isPatchEngineEnabled() && host.ignoredCommands.contains(cmdDescriptor.name)) {
        if (host.LOG.isTraceEnabled) {
          host.LOG.trace("Ignore command ${cmdDescriptor.name}")
        }
        return
      }

      host.beginCommand(cmdDescriptor, lt)
    }

    private fun incrementSuppression(host: FrontendCommandsHost): Int {
      assert(host.suppressionReqs >= 0)
      // Post-increment returns the count before this request, e.g. 0 for the first suppressor,
      // leaving the field at 1.
      return host.suppressionReqs++
    }

    private fun decrementSuppression(host: FrontendCommandsHost) {
      assert(host.suppressionReqs >= 1)
      --host.suppressionReqs
    }

    private fun finishCommandOnTermination(host: FrontendCommandsHost,token: CommandToken,descriptor: CommandDescriptor){
      host.finishCommand2(token,descriptor.name)
    }

    private fun restorePolicy(host: FrontendCommandsHost, policy: UndoConfirmationPolicy) {
      // Puts back the policy saved before the custom one and clears guard so a new custom policy
      // can be set.
      host.policy = policy
      host.guard = false
    }
  }

  private var policy: UndoConfirmationPolicy = UndoConfirmationPolicy.DEFAULT

  private var guard: Boolean = false // disable nested undo policy setting

  /**
   * Number of live suppress lifetimes; handleCommand drops commands while it is above zero.
   */
  private var suppressionReqs: Int = 0

  private val commandProcessor by lazy { obtainCommandProcessor() }

  private fun watchCurrentCommand(commandProcessorModel: RdCommandProcessor) {
    // viewNotNull gives each non-null descriptor its own lifetime lt, which ends when the property
    // changes or the service lifetime ends; that termination finishes the command begun for it.
    commandProcessorModel.currentCommand.viewNotNull(serviceLifetime) { lt, cmdDescriptor -> handleCommand(this, lt, cmdDescriptor) }
  }

  fun suppress(lifetime: Lifetime) {
    ApplicationManager.getApplication().assertIsDispatchThread()
    // The count rises now and falls when lifetime terminates, so overlapping suppressions nest:
    // two live lifetimes keep it at 2 until both end.
    lifetime.bracket({ incrementSuppression(this) }, { decrementSuppression(this) })
  }

  private fun beginCommand(cmdDescriptor: CommandDescriptor, lt: Lifetime) {
    // A null token means nothing was started (typing post-processing or a nested command), so
    // there is nothing to finish later.
    val token = startCommand2(cmdDescriptor) ?: return
    lt.onTermination{finishCommandOnTermination(this,token,cmdDescriptor)}
  }

  private fun finishCommand2(command: CommandToken, commandName: String) {
    // Finishing only while a command is in progress; otherwise it is just logged as an error.
    if( commandProcessor.isCommandInProgress )
      commandProcessor.finishCommand(command, null)
    else LOG.error("The command '${commandName}' has already been interrupted by frontend.")

    LOG.debug("<<< End command ${commandName}")
  }

  private fun startCommand2(cmdDescriptor: CommandDescriptor): CommandToken? {
    val (commandName, isNavigationCommand, isTypingPostProcessor)=cmdDescriptor
    if (commandProcessor.isCommandInProgress) {
      // Inside a running command, a typing post-processor opens no command of its own; it asks the
      // default raw typed handler to begin undoable post-processing instead.
      if(isTypingPostProcessor){
        LOG.debug("isTypingPostProcessor received. Tearing apart outer command")
        val action = TypedAction.getInstance() as TypedActionImpl
        action.getDefaultRawTypedHandler().beginUndoablePostProcessing()
        return null
      }
    }
    // Null when the app session has zero or several project sessions, and then the command starts
    // without a project.
    val projectsSessions = session.projectSessions.singleOrNull()

    LOG.debug(">>> Start command ${commandName}")
    // Uses the policy currently installed by setCustomUndoConfirmationPolicy, DEFAULT otherwise.
    val token: CommandToken? = commandProcessor.startCommand(projectsSessions?.project, commandName, null, policy)
    // Navigation marking happens before the nested check below, so nested commands are marked too.
    if (isNavigationCommand) {
      if (projectsSessions != null)
        IdeDocumentHistory.getInstance(projectsSessions.project).includeCurrentCommandAsNavigation()
      else
        LOG.error("There is not project session for command: ${commandName}")
    }
    if (token == null) { //if token==null then the command is nested into running command
      LOG.debug("<<< End command ${commandName}: (The command is nested into ${commandProcessor.currentCommandName}. Do nothing)")
      return null
    }
    return token
  }

  fun setCustomUndoConfirmationPolicy(lifetime: Lifetime, customPolicy: UndoConfirmationPolicy) {
    ApplicationManager.getApplication().assertIsDispatchThread()
    // Only one custom policy may be active at a time; a second call before the first lifetime ends
    // fails this assertion.
    LOG.assertTrue(!guard)
    guard = true
    // Kept locally so termination restores exactly the value that was in place before this call.
    val policy = this.policy
    this.policy = customPolicy
    lifetime.onTermination{restorePolicy(this, policy)}
  }

  class ProtocolListener : RootExtListener<DocumentsOperationModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DocumentsOperationModel) {
      getInstance(session).watchCurrentCommand(model.rdCommandProcessor)
    }
  }

  /**
   * Consulted only when the patch engine is enabled, matched by exact command name.
   */
  private val ignoredCommands: Set<String> = setOf(
    "Go to next hotspot",
    "Go to previous hotspot",
    "Hostpot.Update",
  )
}
