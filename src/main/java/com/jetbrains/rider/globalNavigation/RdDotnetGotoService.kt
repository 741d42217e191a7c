package com.jetbrains.rider.globalNavigation

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiManager
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.RdFileProjectDataForNavigationInfo
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.gotoModel
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItem
import com.jetbrains.rdclient.gotoType.ProtocolNavigationItemRendererData
import com.jetbrains.rider.model.RdCustomLocation
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.findParent
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull

@Service(Service.Level.PROJECT)
class RdDotnetGotoService(val project: Project) {

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = project.service<RdDotnetGotoService>()
  }

  /** Sessions are kept per goto key and client ID */
  private val sessions = mutableMapOf<Pair<GotoKey, ClientId>, RdDotnetGotoSession>()

  private val sessionBindLock = ReentrantLock()

  /**
   * Blocks the calling thread until the declarations arrive, but stays cancellable through the
   * current progress indicator.
   */
  fun requestNavigableDeclarationsBlocking(vFile: VirtualFile): List<ProtocolNavigationItem> = runBlockingCancellable {
    requestNavigableDeclarations(vFile)
  }

  suspend fun requestNavigableDeclarations(vFile: VirtualFile): List<ProtocolNavigationItem> {
    val searchItems = WorkspaceModel.getInstance(project).getProjectModelEntities(vFile, project)
      .asFlow()
      .mapNotNull { entity ->
        val descriptor = entity.descriptor as? RdProjectFileDescriptor ?: return@mapNotNull null
        // Entities whose parent has no descriptor are skipped rather than failing the whole
        // lookup.
        val parentDescriptor = entity.findParent(RdDotnetGotoServiceRequestNavigableDeclarationsFileSearchItemsDataProjectDescriptorClosure1x1)?.descriptor ?: return@mapNotNull null
        val locationData = parentDescriptor.location as? RdCustomLocation ?: return@mapNotNull null

        val info = RdFileProjectDataForNavigationInfo(
          customLocation = locationData.customLocation,
          fileCanonicalPath = vFile.canonicalPath ?: return@mapNotNull null,
          buildAction = descriptor.buildAction,
        )

        project.solution.gotoModel.requestNavigableDeclarations.startSuspending(info)
      }.firstOrNull() ?: emptyArray<SearchItemData>()

    // Each item is resolved to a writable file where possible; the PSI file is left null when no
    // virtual file is found.
    return searchItems.map { data ->
      val virtualFile = ProtocolNavigationItem.calculateVirtualFile(data, preferWritableFile = true, project)
      // Every item is rendered as if its file belonged to a test root.
      val renderData = ProtocolNavigationItemRendererData.calculateRenderData(virtualFile, fileOrderRootTypeIsTest = true, project)

      ProtocolNavigationItem(data, searchPopup = null, project, descriptor = null, virtualFile, renderData, psiFile = virtualFile?.let { PsiManager.getInstance(project).findFile(it) }, gotoKey = null)
    }
  }

  /**
   * If there is a [ClientId.current] scoped session for the provided [gotoKey], this tries to prolong it
   * with [disposable].
   * It returns whether the session was prolonged; false when no session is bound.
   */
  fun tryProlongSessionByKeyIfCurrentlyBound(disposable: Disposable, gotoKey: GotoKey): Boolean {
    // The same lock as session binding, so a session cannot be replaced or removed between the
    // lookup and the prolong attempt.
    sessionBindLock.withLock {
      // Keying by the current client ID keeps each client's goto sessions apart, so one client
      // cannot prolong another's session.
      val sessionKey = gotoKey to ClientId.current
      val existingSession = sessions[sessionKey] ?: return false
      return existingSession.disposable.tryProlong(disposable)
    }
  }

  /**
   * This will either return an existing session for the provided [gotoKey] or create a new one.
   * It will set [disposable] bind to the session.
   */
  fun getOrBindGotoSession(disposable: Disposable, gotoKey: GotoKey): RdDotnetGotoSession {
    sessionBindLock.withLock {
      val sessionKey = gotoKey to ClientId.current
      sessions[sessionKey]?.let { existingSession ->
        // If the existing session cannot be prolonged, a new session is created below.
        val extended = existingSession.disposable.tryProlong(disposable)
        if (extended) return existingSession
      }

      val sessionTicket = TicketDisposable(disposable)
      val searchPopup = getOrCreateSearchPopup(project, sessionTicket, gotoKey)

      val newSession = RdDotnetGotoSession(sessionTicket, gotoKey, searchPopup)

      // The removal hook is registered before the session is stored, so disposing the ticket
      // always drops this session's map entry for this goto key and client.
      Disposer.register(sessionTicket, Disposable {
        sessionBindLock.withLock { sessions.remove(sessionKey, newSession) }
      })

      // The new session replaces any entry that could not be prolonged.
      LOG.debug { "~~ Created new session for key: $sessionKey" }
      sessions[sessionKey] = newSession
      return newSession
    }
  }
}
