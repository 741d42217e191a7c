/*
 * Makes both writability checks succeed at once for lightweight backend sessions; every other
 * session falls back to the inherited RiderEnsureWritableHandler behavior.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rider.document.RiderEnsureWritableHandler
import com.jetbrains.rider.model.MakeWritableRequest
import com.jetbrains.rider.model.MakeWritableResponse
import com.jetbrains.rider.model.RdMakeWritableResultKind

class RiderLightweightBackendAwareEnsureWritableHandler : RiderEnsureWritableHandler() {
  override suspend fun isWritable(session: ClientAppSession, path: String): Boolean {
    if (session.isLightweightBackendAppSession) return true
    return super.isWritable(session, path)
  }

  override suspend fun makeWritable(session: ClientAppSession, req: MakeWritableRequest): MakeWritableResponse {
    // The request is not inspected at all: a lightweight session gets SUCCESS with a null first
    // argument.
    if  (session.isLightweightBackendAppSession) return MakeWritableResponse(null, RdMakeWritableResultKind.SUCCESS)
    return super.makeWritable(session, req)
  }

}
