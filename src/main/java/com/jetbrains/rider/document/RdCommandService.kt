/*
 * Wraps document changes applied from patches in undoable IDE commands and feeds backend command
 * descriptors into the IDE CommandProcessor. When a patch is handled, startSession opens a Session
 * token that begins an IDE command. That command comes from the current backend command if there
 * is one, otherwise from the frontend request. startCommand, updateCommand and finishCommand
 * record the backend descriptor and forward each step to the live Session, and the model listener
 * publishes override descriptors for their own lifetime. Inside a Session, commands run on
 * sequential lifetimes, so beginning a new command first closes the previous IDE command, and
 * closing the token closes whatever command is still open.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.CommandProcessorEx
import com.intellij.openapi.command.CommandToken
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.CommandModel
import com.jetbrains.rd.ide.model.RdBackendCommand
import com.jetbrains.rd.ide.model.RdCommandGroupId
import com.jetbrains.rd.ide.model.RdCommandItem
import com.jetbrains.rd.ide.model.RdDeleteGroupId
import com.jetbrains.rd.ide.model.RdDocumentGroupId
import com.jetbrains.rd.ide.model.RdEditGroupId
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorUpdate
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdTransparentGroupId
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionRequest
import com.jetbrains.rdclient.editorActions.cwm.FrontendTypeKeyRequest
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.PatchItemOperationType
import org.jetbrains.annotations.ApiStatus

/**
 * Facade for Client Session's command processor.
 * Binds backend CommandModel to CommandProcessor.
 */
@ApiStatus.Internal
class RdCommandService(private val appSession: ClientAppSession) {

  companion object {
    private val logger = Logger.getInstance(RdCommandService::class.java)

    /**
     * Session's token-based startCommand/finishCommand, undo-transparent actions and global-merge
     * scopes all go through this cast instance.
     */
    private val commandProcessor
      get() = CommandProcessor.getInstance() as CommandProcessorEx

    /**
     * Fails with an error instead of returning null when the session has no such service.
     */
    fun getInstance(session: ClientAppSession): RdCommandService =
      session.getService(RdCommandService::class.java) ?: error("Can't find service for $session")
  }

  /**
   * The backend's current command; while non-null it takes precedence over any command derived
   * from a frontend request.
   */
  private var commandFromBackend: Command? = null

  /**
   * Cleared by the session's own lifetime termination, so a finished token never stays here.
   */
  private var session: Session? = null

  val hasBackendCommand: Boolean
    get() = commandFromBackend != null

  fun startSession(context: FrontendRdPatchHandlerContext): AccessToken {
    // A live previous session is logged and finished before replacing it; its termination handler
    // nulls the field before the new session is stored.
    session?.let {
      if (it.isAlive) {
        logger.error("An attempt to start a new session, but previous session: $it is still alive")
        it.finish()
      }
    }

    when (context.operation) {

      PatchItemOperationType.Merge,
      PatchItemOperationType.Rollback,
      PatchItemOperationType.SoftPerform,
      PatchItemOperationType.SoftRedo,
      PatchItemOperationType.SoftRollback -> {
        // No frontend command session is opened for these operations
        return AccessToken.EMPTY_ACCESS_TOKEN
      }

      PatchItemOperationType.Perform,
      PatchItemOperationType.Redo -> {
        // Okay, the actual workflow
      }
    }

    // A patch made of exactly one RdCommandItem gets no session, while a patch with zero or
    // several changes continues.
    val singleChange = context.patch.changes.singleOrNull()
    if (singleChange is RdCommandItem) {
      return AccessToken.EMPTY_ACCESS_TOKEN
    }

    val session = Session(appSession)
    session.lifetime.onTermination { this.session = null }

    // Even when no command can be derived, the session is still stored and returned, so a later
    // startCommand can begin a command inside it.
    createCommandFromRequest(context)?.let {
      session.startNewCommand(it)
    }

    this.session = session
    return session
  }

  fun startSessionIfThereIsCommandFromBackend(): AccessToken {
    // Never opens a second session while one is alive, and opens none without a backend command.
    if (session?.isAlive == true) return AccessToken.EMPTY_ACCESS_TOKEN
    val command = commandFromBackend ?: return AccessToken.EMPTY_ACCESS_TOKEN

    val session = Session(appSession)
    session.lifetime.onTermination { this.session = null }
    session.startNewCommand(command)
    this.session = session

    return session
  }

  /**
   * use closes the returned token after action, even if action throws.
   */
  inline fun <T> startSessionIfThereIsCommandFromBackend(action: () -> T): T {
    return startSessionIfThereIsCommandFromBackend().use {
      return@startSessionIfThereIsCommandFromBackend action()
    }
  }

  private fun createCommandFromRequest(context: FrontendRdPatchHandlerContext): Command? {
    val currentCommand = commandFromBackend
    return currentCommand ?: run {
      // The backend command wins; only immediate-result typing or editor-action requests yield a
      // command. An editor action whose info or name is null makes the whole function return null.
      when (val request = context.request) {
        is FrontendAsyncRequestWithImmediateResult -> when (request) {
          is FrontendTypeKeyRequest -> Command(
            name = "Typing",
            projectId = request.editorId.projectId,
            groupId = ProtocolGroupId(RdDocumentGroupId(request.editorId.documentId)), // group by document, not by the command name
            isNavigation = false
          )
          is FrontendEditorActionRequest -> Command(
            name = request.info?.name ?: return null,
            projectId = request.editorId.projectId,
            groupId = FrontendGroupId(request.info?.groupId, isTransparent = false),
            isNavigation = false
          )
          else -> null
        }
        else -> null
      }
    }
  }

  /**
   * If a session is live, this new command ends the session's previous command before it starts.
   */
  fun startCommand(start: RdPatchCommandDescriptorStart) {
    val command = Command(
      name = start.name,
      projectId = start.projectId,
      groupId = ProtocolGroupId(start.groupId),
      isNavigation = start.isNavigatable
    )
    this.commandFromBackend = command
    session?.startNewCommand(command)
  }

  fun updateCommand(update: RdPatchCommandDescriptorUpdate) {
    // assertTrue only logs, so a null value still throws on the !! below.
    logger.assertTrue(commandFromBackend != null, "commandFromBackend must not be null")
    commandFromBackend = commandFromBackend!!.copy(
      name = update.name,
      groupId = ProtocolGroupId(update.groupId)
    )

    session?.updateCurrentCommand(update)
  }

  fun finishCommand(finish: RdPatchCommandDescriptorFinish) {
    // The descriptor's contents are not used; finishing always clears the backend command and ends
    // the session's current command.
    this.commandFromBackend = null
    session?.finishCurrentCommand()
  }

  private data class Command(
    val name: String,
    val projectId: RdProjectId?,
    val groupId: CommandGroupId,
    var isNavigation: Boolean
  ) {
    /**
     * Transparent commands are opened as undo-transparent actions rather than named commands.
     */
    val isTransparent: Boolean get() = groupId.isTransparent()
  }

  sealed interface CommandGroupId {
    fun isTransparent(): Boolean
    /**
     * Produces the group object handed to CommandProcessor, or null for no group.
     */
    fun asIdeaGroupId(session: ClientAppSession): Any?
  }

  class ProtocolGroupId(
    val groupId: RdCommandGroupId?
  ) : CommandGroupId {

    override fun isTransparent(): Boolean {
      return groupId is RdTransparentGroupId
    }

    override fun asIdeaGroupId(session: ClientAppSession): Any? =
      groupId?.let { resolveIdeaGroupId(it, session) }

    /**
     * Protocol ids map to a backend id, the editor delete/edit groups, or the synchronized
     * Document; a document without a synchronizer gives null.
     */
    private fun resolveIdeaGroupId(
      id: RdCommandGroupId,
      appSession: ClientAppSession,
    ) = when (id) {
      is RdBackendCommand -> id.id
      is RdDeleteGroupId -> EditorActionUtil.DELETE_COMMAND_GROUP
      is RdEditGroupId -> EditorActionUtil.EDIT_COMMAND_GROUP
      is RdDocumentGroupId -> FrontendDocumentHost.getInstance(appSession)
        .getSynchronizer(id.documentId)?.document
      is RdTransparentGroupId -> {
        // Transparency is handled by isTransparent before any group lookup, so reaching this case
        // is logged.
        logger.error("RdTransparentGroupId cannot be used as a group id")
        null
      }
      else -> {
        logger.error("Unknown group id: $id")
        null
      }
    }
  }

  /**
   * Holds an already-resolved group object and passes it through unchanged.
   */
  class FrontendGroupId(
    val groupId: Any?,
    private val isTransparent: Boolean
  ) : CommandGroupId {
    override fun isTransparent(): Boolean = isTransparent

    override fun asIdeaGroupId(session: ClientAppSession): Any? = groupId
  }

  /**
   * The session is itself the AccessToken: closing it terminates def, which ends the current
   * command lifetime and closes its IDE command.
   */
  private class Session(private val appSession: ClientAppSession) : AccessToken() {

    private val def = LifetimeDefinition()
    private val lifetimes = SequentialLifetimes(def.lifetime)

    val lifetime: Lifetime
      get() = def.lifetime

    val isAlive: Boolean
      get() = def.lifetime.isAlive

    fun startNewCommand(command: Command) {
      // next() terminates the previous command lifetime, closing its IDE command before this one
      // begins.
      val commandLifetime = lifetimes.next()
      beginCommand(command)?.let { autoCloseable ->
        commandLifetime.onTermination { autoCloseable.close() }
      }
    }

    /**
     * Returns the closer for the opened command, or null when the processor returns no token, in
     * which case nothing needs closing.
     */
    private fun beginCommand(command: Command): AutoCloseable? {
      if (command.isTransparent) {
        return commandProcessor.withUndoTransparentAction()
      }

      val project: Project? = command.projectId?.let { it.toProjectOrNull() }
      // The editor selected at start is kept so the closer can detect whether the command changed
      // it.
      val editor: FileEditor? = if (project != null) FileEditorManager.getInstance(project).selectedEditor else null
      val groupIdObject = command.groupId.asIdeaGroupId(appSession)
      val commandToken: CommandToken? = commandProcessor.startCommand(
        project,
        command.name,
        groupIdObject,
        UndoConfirmationPolicy.DEFAULT
      )
      if (commandToken == null) {
        return null
      } else {
        // Allow global command merge until this command is finished
        val undoableCommandScope = commandProcessor.allowMergeGlobalCommands()

        return AutoCloseable {
          // For navigation commands, a change of selected editor is recorded as a move, and in
          // every case the command is added to navigation history.
          if (command.isNavigation && project != null) {
            if (FileEditorManager.getInstance(project).selectedEditor != editor) {
              IdeDocumentHistory.getInstance(project)
                .setCurrentCommandHasMoves()
            }

            IdeDocumentHistory.getInstance(project)
              .includeCurrentCommandAsNavigation()
          }

          commandProcessor.finishCommand(commandToken, null)
          undoableCommandScope.finish()
        }
      }
    }

    fun finishCurrentCommand() {
      // Ends only the current command; the session stays open for the next startNewCommand.
      lifetimes.terminateCurrent()
    }

    override fun finish() {
      def.terminate()
    }

    /**
     * Renames and regroups the IDE command that is running now, whichever Command started it.
     */
    fun updateCurrentCommand(update: RdPatchCommandDescriptorUpdate) {
      commandProcessor.currentCommandName = update.name
      commandProcessor.currentCommandGroupId = ProtocolGroupId(update.groupId).asIdeaGroupId(appSession)
    }
  }

  /**
   * Publishes override descriptors from the command model as the service's backend command for as
   * long as each descriptor stays current.
   */
  internal class MyCommandModelListener : RootExtListener<CommandModel> {

    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CommandModel) {
      // viewNotNull gives each non-null descriptor its own lifetime, which ends when the property
      // changes or the outer lifetime ends.
      val startProperty = Property<RdPatchCommandDescriptorStart?>(null)
      startProperty.viewNotNull(lifetime) { commandLifetime, start ->
        getInstance(session).apply {
          val command = Command(
            name = start.name,
            projectId = start.projectId,
            groupId = ProtocolGroupId(start.groupId),
            isNavigation = start.isNavigatable
          )
          // The command is set when the descriptor arrives and cleared at its end. The identity
          // check keeps a command installed later by startCommand from being wiped.
          commandLifetime.bracketOrThrow({ commandFromBackend = command }, {
            if (commandFromBackend === command) {
              commandFromBackend = null
            }
          })
        }
      }

      model.overrideCommandFromBackend.advise(lifetime) { start ->
        startProperty.set(start)
      }
    }
  }
}
