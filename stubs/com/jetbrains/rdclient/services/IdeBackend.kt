// Stand-in for the front-end client layer's backend of a project (a project service): the solution and protocol the
// project's backend serves, where actions and completion run, and synchronous calls to it.
package com.jetbrains.rdclient.services

import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.protocol
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class IdeBackend(val project: Project) {
  abstract val solution: Solution

  /** The name of the backend kind, for logs. */
  open val kind: String get() = javaClass.simpleName

  /** The protocol the project's backend is reached over: the project session's. */
  open val protocol: IProtocol get() = project.getFrontendProjectSession().protocol

  /** The IDE actions whose work the backend does: the host's own that it hands over (rename, generate, copy, extract, reformat, pull members up, change signature). */
  open val delegatedActionIds: Collection<String> get() = listOf("RenameElement", "DelegateMethods", "CopyElement", "ExtractDelegate", "ReformatCode", "MembersPullUp", "ChangeSignature")

  private val overridden = LinkedHashSet<String>()

  /** The delegated actions taken over so far. */
  val overriddenActionIds: Set<String> get() = overridden

  /** Takes over the delegated actions: each id is registered with an action that runs the backend's action of that id. */
  protected fun overrideActions() {
    overridden.addAll(delegatedActionIds)
    val registrar = (com.intellij.openapi.actionSystem.ActionManager.getInstance() as com.intellij.openapi.actionSystem.ex.ActionManagerEx).asActionRuntimeRegistrar()
    for (id in delegatedActionIds) com.jetbrains.rdclient.actions.ActionsOverrider.getInstance().replacePresentation(id, com.jetbrains.rdclient.actions.base.BackendDelegatingAction(getBackendActionId(id)), registrar)
  }

  open fun getActionCallStrategy(psiElement: PsiElement, backendActionId: String): ActionCallStrategy = ActionCallStrategy.FrontendOnly

  open fun isCompletionEnabled(editor: Editor): Boolean = false

  open fun isAutoImportEnabled(editor: Editor): Boolean = false

  /** Whether the backend has something that Escape closes. */
  open fun isEscapeAvailable(): Boolean = false

  open fun useIdeaAltEnterMenu(): Boolean = true

  fun getBackendActionId(frontendActionId: String): String = AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)

  /** Shows a backend display name: all its parts as the item text. */
  open fun renderCompletionItemDisplayName(displayName: CompletionPresentationModel, presentation: LookupElementPresentation) {
    presentation.itemText = displayName.parts.joinToString("") { it.text }
  }

  /**
   * Calls [endpoint] and waits for its answer, running the protocol's queued work meanwhile when called on the
   * protocol's thread; null when [sessionLifetime] ends first.
   */
  open fun <TData, TResult> callSynchronously(endpoint: IRdCall<TData, TResult?>, data: TData, sessionLifetime: Lifetime): TResult? {
    val callLifetime = sessionLifetime.createNested()
    try {
      val task = endpoint.start(callLifetime, data)
      val done = CountDownLatch(1)
      task.result.advise(callLifetime) { done.countDown() }
      callLifetime.onTermination { done.countDown() }
      val dispatcher = protocol.scheduler as? IRdDispatcher
      if (dispatcher != null && dispatcher.isActive) dispatcher.pumpProtocolQueue { done.count > 0 }
      else while (!done.await(10, TimeUnit.MILLISECONDS) && sessionLifetime.isAlive) Unit
      return task.result.valueOrNull?.unwrap()
    }
    finally {
      callLifetime.terminate()
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): IdeBackend = project.service<IdeBackend>()

    /** The project's backend, null when none is registered, the project is closed, or it has no backend yet (none can be made). */
    @JvmStatic
    fun tryGetInstance(project: Project): IdeBackend? =
      if (project.isDisposed) null
      else runCatching { project.getService(IdeBackend::class.java) }
        .onFailure { com.intellij.openapi.diagnostic.Logger.getInstance(IdeBackend::class.java).info("No backend of $project: $it") }.getOrNull()
  }
}
