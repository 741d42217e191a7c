/*
 * Creates document ids. When the lightweight backend is enabled and this host belongs to a
 * lightweight-backend session, it delegates id creation to the document host of the original
 * session. That way both sessions refer to a document by the same id.
 */
package com.intellij.rider.lightweightBackend.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Document
import com.intellij.rider.lightweightBackend.originalAppSession
import com.intellij.rider.lightweightBackend.isLightweightBackendAppSession
import com.intellij.rider.lightweightBackend.isLightweightBackendEnabled
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rider.document.RiderDocumentHost

class RiderLightweightBackendAwareDocumentHost(
  session: ClientAppSession) :
  RiderDocumentHost(session) {

  override fun createId(document: Document): RdDocumentId {
    if (isLightweightBackendEnabled() && session.isLightweightBackendAppSession) {
      // The !! throws NullPointerException if such a session has no original session. A missing
      // document host service raises the IllegalStateException below instead.
      val lightweightAppSession: ClientSession = session.originalAppSession!!
      val documentHost = lightweightAppSession.getService(FrontendDocumentHost::class.java)
                         ?: throw IllegalStateException("Can't find service for $lightweightAppSession")
      return documentHost.createId(document)
    }
    return super.createId(document)
  }
}
