/*
 * Assigns ids to documents and mirrors each id's path and project model id into the shared
 * riderDocumentModel.documentInfo map. Ids come from two maps guarded by locker: one keyed by
 * virtual file, the other by path for files not yet resolved. Local callers reach registration
 * through create, and the protocol's createDocumentId call reaches it through the handler that
 * ProtocolListener installs; both go through registerDocument and then setInfoInProtocol. Later
 * edits go through modifyDocumentInfo, which fires updateSignal, and cleanup removes the protocol
 * entry before the map entries.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rider.model.DocumentClosedChange
import com.jetbrains.rider.model.EditorClosedChange
import com.jetbrains.rider.model.RdCreateDocumentIdRequest
import com.jetbrains.rider.model.RdCreateDocumentIdResult
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.RdFrontendDocumentInfo
import com.jetbrains.rider.model.RiderDocumentModel
import com.jetbrains.rider.model.riderDocumentModel
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.Dispatchers
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Creates and keeps information about documents
 */
open class RiderDocumentBindingService(val project: Project): LifetimedService() {
  companion object {
    private val logger = Logger.getInstance(RiderDocumentBindingService::class.java)

    fun getInstance(project: Project): RiderDocumentBindingService = project.service()
  }

  private val model = project.solution.riderDocumentModel
  private val locker = Any()
  private val virtualFileToIdMap = HashMap<VirtualFile, RdFrontendDocumentId>()
  private val pathToIdMap = HashMap<Path, RdFrontendDocumentId>()
  /**
   * Read and incremented only inside getOrCreateDocumentId, which runs only under locker, so
   * concurrent registrations never share a number.
   */
  private var nextId: Int = 0

  /**
   * Fired only by updatePath and updateProjectModelId, after the protocol map is written; first
   * registration does not fire it.
   */
  val updateSignal = Signal<RdFrontendDocumentId>()

  /**
   * Returns null when the document has no backing file or the file is not a NewVirtualFile;
   * otherwise it returns the id registered for the file's NIO path.
   */
  fun create(document: Document, projectModelId: Int?): RdFrontendDocumentId? {
    val file = FileDocumentManager.getInstance().getFile(document) as? NewVirtualFile ?: return null
    val path = file.toNioPath()
    val info = registerDocument(file, path, projectModelId)
    return info.first
  }

  /**
   * The id is chosen under the lock, but the protocol write happens outside it. The returned info
   * is what setInfoInProtocol kept, which can be the older stored info rather than the one built
   * here.
   */
  private fun registerDocument(virtualFile: VirtualFile?, path: Path, projectModelId: Int?): Pair<RdFrontendDocumentId, RdFrontendDocumentInfo> {
    val documentInfo = synchronized(locker) {
      val result = getOrCreateDocumentId(virtualFile, path)
      result
    }
    val info = RdFrontendDocumentInfo(path.invariantSeparatorsPathString, projectModelId)
    val outId = setInfoInProtocol(documentInfo, info)
    logger.trace("Create document info for $documentInfo : ${info.path} [${info.projectModelId}]")
    return Pair(documentInfo, outId)
  }

  // An id created for a path alone moves to the virtual file map once the file is known
  private fun getOrCreateDocumentId(virtualFile: VirtualFile?, path: Path): RdFrontendDocumentId {
    // Callers must hold locker, since both maps and nextId are plain unsynchronized fields.
    if (virtualFile == null)
      return pathToIdMap.getOrPut(path) { RdFrontendDocumentId(getRdProjectId(project), nextId++) }
    val k = virtualFileToIdMap[virtualFile]
    if (k != null) return k
    // Example: a path-only registration of a.cs stores id 0 in pathToIdMap; a later call with its
    // virtual file finds 0 here, moves it to virtualFileToIdMap and returns it without using a new
    // number.
    val id = pathToIdMap[path]
    if (id != null) {
      virtualFileToIdMap[virtualFile] = id
      pathToIdMap.remove(path)
      return id
    }
    val v = RdFrontendDocumentId(getRdProjectId(project), nextId++)
    virtualFileToIdMap[virtualFile] = v
    return v
  }

  /**
   * Map entries are removed only when the protocol still holds info for the id. The lookup uses
   * the path currently stored in that info, and the virtual file is looked up without a VFS
   * refresh, so a file unknown to the VFS keeps its virtualFileToIdMap entry.
   */
  fun cleanup(documentId: RdFrontendDocumentId) {
    logger.trace("Cleanup document info for $documentId")
    val info = model.documentInfo.remove(documentId)
    if (info != null) {
      val path = Paths.get(info.path)
      synchronized(locker) { pathToIdMap.remove(path) }
      val virtualFile = VfsUtil.findFile(path, false)
      if (virtualFile != null)
        synchronized(locker) { virtualFileToIdMap.remove(virtualFile) }
    }
  }

  /**
   * Throws NullPointerException for an id with no stored info; use tryGetPath when the id may be
   * unknown or cleaned up.
   */
  fun getPath(documentId: RdFrontendDocumentId): String {
    return tryGetPath(documentId)!!
  }

  fun tryGetPath(documentId: RdFrontendDocumentId): String? {
    return model.documentInfo[documentId]?.path
  }

  fun updatePath(documentId: RdFrontendDocumentId, path: String) {
    this.modifyDocumentInfo(documentId) { info: RdFrontendDocumentInfo -> info.withPath(path) }
  }

  fun getProjectModelId(documentId: RdFrontendDocumentId): Int? {
    return model.documentInfo[documentId]?.projectModelId
  }

  fun updateProjectModelId(documentId: RdFrontendDocumentId, projectModelId: Int?) {
    this.modifyDocumentInfo(documentId) { info: RdFrontendDocumentInfo -> info.withProjectModelId(projectModelId) }
  }

  /**
   * Does nothing for an unknown id. The signal fires even when setInfoInProtocol keeps the old
   * info unchanged.
   */
  private fun modifyDocumentInfo(documentId: RdFrontendDocumentId, changeAction: (RdFrontendDocumentInfo) -> RdFrontendDocumentInfo) {
    val info = model.documentInfo[documentId]
    if (info != null) {
      setInfoInProtocol(documentId, changeAction(info))
      updateSignal.fire(documentId)
    }
  }

  /**
   * Open so subclasses can change how info is written; it returns the info actually stored.
   * Example: with stored ("C:/a.cs", 5), new ("C:/a.cs", 0) returns the stored entry with 5, while
   * ("C:/a.cs", null) overwrites it with null.
   */
  protected open fun setInfoInProtocol(documentId: RdFrontendDocumentId, info: RdFrontendDocumentInfo): RdFrontendDocumentInfo {
    val oldInfo = model.documentInfo[documentId]
    // The same path with project model id 0 keeps the stored info
    if (oldInfo != null && oldInfo.path == info.path && info.projectModelId != null && info.projectModelId == 0) {
      return oldInfo
    }
    logger.trace("Update document info for $documentId : ${info.path} [${info.projectModelId}]")
    model.documentInfo[documentId] = info
    return info
  }

  class ProtocolListener : SolutionExtListener<RiderDocumentModel> {

    private fun sendResendRequest(session: ClientProjectSession, request: ResendClosedChangeRequest) {
      FrontendAsyncRequestExecutor.getInstance(session.appSession).submitRequest(request)
    }

    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RiderDocumentModel) {
      // Answers each initialize call on IO threads with a handler that does nothing.
      model.initialize.set(null, Dispatchers.IO.asRdScheduler) { _ -> }
      // Closed notifications are forwarded only while the patch engine is enabled, as resend
      // requests submitted to the application session's async executor.
      model.documentClosedOnBackend.advise(lifetime) { change ->
        if (!isPatchEngineEnabled()) return@advise
        sendResendRequest(session, DocumentChangeRequest(change))
      }
      model.textControlClosedOnBackend.advise(lifetime) { change ->
        if (!isPatchEngineEnabled()) return@advise
        sendResendRequest(session, TextControlChangeRequest(change))
      }
      // Runs on an IO scheduler, so the lock in registerDocument is what orders these calls
      // against local create calls. When the path is not in the VFS, the id is kept in the path
      // map until a file arrives.
      model.createDocumentId.set(null, Dispatchers.IO.asRdScheduler) { request: RdCreateDocumentIdRequest ->
        val path = Paths.get(request.path)
        val virtualFile = VfsUtil.findFile(path, false)
        val service = getInstance(session.project)
        val documentInfo = service.registerDocument(virtualFile, path, request.projectModelId)
        RdCreateDocumentIdResult(documentInfo.first, documentInfo.second)
      }
    }
  }

  /**
   * Wraps one closed change in an apply-patch request made by copying the empty patch with a
   * single-item list.
   */
  private sealed class ResendClosedChangeRequest(val change: RdPatchItem): FrontendSimpleRequest(true) {
    override fun createModel(): RdRequest {
      return RdApplyPatchRequest(FrontendAsyncRequest.emptyPatch.copy(listOf(change)))
    }

    override fun debugDescription(): String {
      return "Resend ${change.printToString()} to patch engine"
    }
  }

  /**
   * The two subclasses differ only in the change type they accept.
   */
  private class TextControlChangeRequest(change: EditorClosedChange): ResendClosedChangeRequest(change)
  private class DocumentChangeRequest(change: DocumentClosedChange): ResendClosedChangeRequest(change)

  /**
   * Builds a new info object with the given path and keeps the project model id, instead of
   * changing the existing object.
   */
  private fun RdFrontendDocumentInfo.withPath(path: String): RdFrontendDocumentInfo {
    return RdFrontendDocumentInfo(
      path = path,
      projectModelId = projectModelId
    )
  }

  private fun RdFrontendDocumentInfo.withProjectModelId(projectModelId: Int?): RdFrontendDocumentInfo {
    return RdFrontendDocumentInfo(
      path = path,
      projectModelId = projectModelId
    )
  }
}
