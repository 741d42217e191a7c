/*
 * Wires the backend's writability requests to the frontend and reports files that turn read-only
 * back to clients. When the protocol extension is created, the isWritable and makeWritable
 * endpoints are bound to suspend handlers. Each handler passes the request, with the session it
 * arrived on, to RiderEnsureWritableHandler. The nested VFS listener watches the writable property
 * and fires isWritableChanged with the file path to every frontend session.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter
import com.intellij.util.application
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.RdEnsureWritableHandlerModel
import com.jetbrains.rider.model.rdEnsureWritableHandlerModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Listener for the [RdEnsureWritableHandlerModel] calls from backend.
 * It answers the isWritable and makeWritable requests through [RiderEnsureWritableHandler] on the IO dispatcher.
 */
class RiderEnsureWritableListener : RootExtListener<RdEnsureWritableHandlerModel> {

    companion object {
        private val LOG = Logger.getInstance(RiderEnsureWritableListener::class.java)
    }

    /**
     * Both handlers capture this session, so each client's requests are answered in the context of
     * that client.
     */
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: RdEnsureWritableHandlerModel) {
        model.isWritable.setSuspendIO { path ->
            RiderEnsureWritableHandler.getInstance(application).isWritable(session, path)
        }

        model.makeWritable.setSuspendIO { request ->
            RiderEnsureWritableHandler.getInstance(application).makeWritable(session, request)
        }
    }

    /**
     * The handler is first invoked synchronously on the thread that delivers the request, then
     * moves to Dispatchers.IO.
     */
    private fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspendIO(handler: suspend CoroutineScope.(TReq) -> TRes) {
        // do not call this handlers on EDT
        setSuspend(handlerScheduler = SynchronousScheduler, handler = { _, arg -> withContext(Dispatchers.IO) { handler(arg) } })
    }

    /**
     * The plain VirtualFileListener is wrapped in BulkVirtualFileListenerAdapter so that it can
     * receive bulk VFS events.
     */
    class VfsWritableApplicationListener : BulkVirtualFileListenerAdapter(object : VirtualFileListener {

        override fun propertyChanged(event: VirtualFilePropertyEvent) {
            // Changes to any other property, such as the name or encoding, are ignored.
            if (event.propertyName != VirtualFile.PROP_WRITABLE) return

            // react only when a file becomes read-only
            if (event.oldValue == true && event.newValue == false) {

                // send the signal of 'read-onlyness' only to frontend sessions
                val sessions = getFrontendSessions(application)
                sessions.forEach {
                    // Each fire is wrapped separately, so a failure for one session is logged and
                    // the remaining sessions are still notified.
                    runCatching { it.protocol.rdEnsureWritableHandlerModel.isWritableChanged.fire(event.file.path) }
                        .getOrLogException(logger<ClientSessionsManager>())
                }
            }
        }
    })
}
