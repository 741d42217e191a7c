/*
 * RD dispatcher for the lightweight backend protocol; it differs from the base only in taking its
 * permitted-modalities object from the application-level
 * RiderLightweightBackendPermittedModalitiesImpl service.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.components.service
import com.intellij.util.getApplication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.protocol.PermittedModalitiesImpl
import com.jetbrains.rdclient.protocol.RdDispatcher

class RiderLightweightBackendRdDispatcher(application: Application, lifetime: Lifetime) : RdDispatcher(application, lifetime) {
    override fun getPermittedModalitiesInstance(): PermittedModalitiesImpl {
        return getApplication().service<RiderLightweightBackendPermittedModalitiesImpl>()
    }
}
