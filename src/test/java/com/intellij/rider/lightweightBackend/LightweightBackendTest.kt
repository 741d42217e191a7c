/*
 * Checks where requests go when the lightweight backend is on: a second app session, linked to the
 * regular one through user data, talks over an in-process wire pair to a backend protocol whose
 * request handler records every request and answers with an empty patch. The regular backend's
 * handler records into its own list, so each test can tell which side a request reached. enable()
 * sets two registry flags, installs both handlers and links the sessions before each test, and
 * disable() turns the flags off again. The tests cover typing a key, filtering request kinds, the
 * twin project session made on registration and the protocol manager's own setup.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.util.PsiUtilBase
import com.intellij.rider.lightweightBackend.editor.lightweightTextControlIdKey
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.InProcessWire
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdRequestInfo
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.RequestStatus
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.RiderProjectSessionRegistrationHandler
import com.jetbrains.rider.protocol.backendPidKey
import com.jetbrains.rider.requests.awaitTrue
import com.jetbrains.rider.util.idea.RiderFlushQueueRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The program with the lightweight backend on: a second session beside the regular one, over a protocol of its own. */
class LightweightBackendTest : DocumentSyncTestBase() {
  /**
   * Two connected wire ends: the first carries the frontend protocol and the second carries the
   * backend protocol.
   */
  private val lightWires = InProcessWire.pair()
  /**
   * Built on first use, which happens in enable() through lightSession. It uses client identities
   * and the application's dispatcher, and it lives for pair.lifetime.
   */
  private val lightFront by lazy {
    Protocol("lightweight", Serializers(), Identities(IdKind.Client), RdDispatcher(launcher.application, pair.lifetime), lightWires.first, pair.lifetime)
  }
  /**
   * Uses server identities and a single-thread scheduler of its own. Its handlers therefore run
   * apart from the frontend's dispatcher.
   */
  private val lightBack by lazy {
    Protocol("lightweight back", Serializers(), Identities(IdKind.Server), SingleThreadScheduler(pair.lifetime, "lightweight back"), lightWires.second, pair.lifetime)
  }
  /**
   * Copy-on-write because handlers may add from scheduler threads while the test thread reads.
   */
  private val lightRequests = CopyOnWriteArrayList<RdRequestInfo>()
  private val regularRequests = CopyOnWriteArrayList<RdRequestInfo>()
  /**
   * Assigned in enable(). The request-filter test uses it to reach the lightweight executor.
   */
  private lateinit var lightSession: ClientAppSession

  @BeforeEach
  fun enable() {
    // Both flags are set before the session is created, and disable() clears them in reverse
    // order.
    Registry.get("patch.engine.enabled").setValue(true)
    Registry.get("lightweight.backend.enabled").setValue(true)
    // Records the request, then answers success with an empty patch, so a waiting caller gets a
    // reply but no document change.
    lightBack.documentsOperationModel.requestResponseModel.request.set { lightRequests.add(it); RdSuccessResponse(it.requestId, com.jetbrains.rd.ide.model.RdPatch(emptyList())) }
    // Same handler on the regular backend, recording into regularRequests; comparing the two lists
    // shows which backend a request reached.
    pair.back.documentsOperationModel.requestResponseModel.request.set { regularRequests.add(it); RdSuccessResponse(it.requestId, com.jetbrains.rd.ide.model.RdPatch(emptyList())) }
    // the two sessions linked as the multi-backend launcher links them
    lightSession = createAppSession(ClientId("lightweight"), launcher.application, lightFront).apply { registerComponents() }
    // Back-link from the lightweight session to the regular one; the next line adds the forward
    // link.
    lightSession.putUserData(RiderLightweightBackendProtocolManager.originalAppSessionKey, session)
    session.putUserData(RiderLightweightBackendProtocolManager.lightweightAppSessionKey, lightSession)
    // Gives the lightweight session this JVM's own pid as its backend pid.
    lightSession.putUserData(backendPidKey, ProcessHandle.current().pid())
  }

  @AfterEach
  fun disable() {
    // Reset so that later tests start with both flags off.
    Registry.get("lightweight.backend.enabled").setValue(false)
    Registry.get("patch.engine.enabled").setValue(false)
  }

  @Test
  fun `a key typed synchronously goes to the lightweight backend, and the caller waits for its answer`() {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // The control id is the selected file's path, index 0 and the editor-tab location.
    val id = TextControlId(RdFileDocumentId(FileEditorManager.getInstance(project).selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    // Attaches the id to the editor under lightweightTextControlIdKey, so typeKeySynchronously is
    // called with an editor that carries it.
    editor.putUserData(lightweightTextControlIdKey, id)
    // the backend speaks the file's language
    (launcher.application as ComponentManagerImpl).registerService(ProtocolLanguageManager::class.java.name, ProtocolLanguageManager::class.java.name)
    // Maps the protocol language name "CSHARP" to the editor's language id. The service is
    // registered just before because getInstance() is called on it here.
    ProtocolLanguageManager.getInstance()!!.addAssociation("CSHARP", PsiUtilBase.getLanguageInEditor(editor, project)!!.id)

    // Returns true once handled. The assertions expect exactly one request on the lightweight
    // side.
    val handled = RiderLightweightBackendExecutor.getInstance(launcher.application).typeKeySynchronously(session, 'x', editor)

    assertTrue(handled)
    // single() fails on zero or several requests, so this also checks that the key was sent once.
    assertEquals("RiderTypeKeyRequestWithPatch", lightRequests.single().kind)
    assertTrue(regularRequests.isEmpty())
  }

  @Test
  fun `the lightweight session sends only patches and phantom requests, while the regular one sends any`() {
    // Two requests of the same type. Only the session each one is given to differs.
    val refused = RiderFlushQueueRequest()
    val sent = RiderFlushQueueRequest()
    runBlocking {
      // The lightweight executor cancels a flush-queue request because it is neither a patch nor a
      // phantom request; nothing reaches lightRequests.
      FrontendAsyncRequestExecutor.getInstance(lightSession).executeRequest(refused)
      FrontendAsyncRequestExecutor.getInstance(session).executeRequest(sent)
    }

    assertEquals(RequestStatus.State.Cancelled, refused.status.state)
    assertEquals(RequestStatus.COMPLETED, sent.status)
    assertTrue(lightRequests.isEmpty())
    // The kind seen on the wire is "RdFlushQueueRequest", not the frontend class name.
    assertEquals(listOf("RdFlushQueueRequest"), regularRequests.map { it.kind })
  }

  @Test
  fun `a registered project session gets a lightweight twin on the lightweight backend's host`() {
    // A nested lifetime, so the socket wire and the schedulers end with the test pair.
    val hostLifetime = pair.lifetime.createNested()
    val wire = DelayedServerWire(SocketWire.Server(hostLifetime, SingleThreadScheduler(hostLifetime, "wire"), null, "lightweight host"))
    val hostProtocol = Protocol("lightweight host", Serializers(), Identities(IdKind.Client), SingleThreadScheduler(hostLifetime, "host"), wire, hostLifetime)
    // The host wraps hostProtocol and the delayed wire; its session is the one expected as the
    // twin's appSession below.
    val host = RiderProtocolHostWithLightweightBackend("lightweight", hostLifetime, hostProtocol, wire, launcher.application, null)
    assertTrue(host.protocolExtListenerManager is RiderLightweightBackendProtocolExtListenerManager)
    // Stores the host on the project under lightweightProtocolHostKey before registration runs.
    project.putUserData(LightweightBackendProtocolKeys.lightweightProtocolHostKey, host)
    val projectSession = project.getFrontendProjectSession()

    // Registers the regular project session with a solution that opens the sandbox path as an
    // existing solution.
    RiderProjectSessionRegistrationHandler.getInstance(project)
      .handleRegisteredSession(project as ProjectImpl, Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))), projectSession)

    // !! fails the test if registration made no twin.
    val twin = projectSession.lightweightProjectSession!!
    assertSame(projectSession, twin.originalProjectSession)
    assertSame(host.session, twin.appSession)
    assertTrue(twin.isLightweightBackendProjectSession)
  }

  @Test
  fun `the lightweight protocol manager starts no backend of its own and names its protocols apart, pumping under the lightweight modalities`() {
    val manager = RiderLightweightBackendProtocolManager(launcher.application, pair.lifetime)
    // The second value of the returned pair is not needed here.
    val (protocol, _) = manager.createProtocol(launcher.application, pair.lifetime)

    // No protocol hosts means the manager started no backend process of its own.
    assertTrue(manager.protocolHosts.isEmpty())
    assertTrue(protocol.name.endsWith(" LightweightBackend"))
    // The cast fails unless the scheduler is the lightweight dispatcher.
    val dispatcher = protocol.scheduler as RiderLightweightBackendRdDispatcher
    assertSame(launcher.application.getService(RiderLightweightBackendPermittedModalitiesImpl::class.java), dispatcher.getPermittedModalitiesInstance())
  }
}
