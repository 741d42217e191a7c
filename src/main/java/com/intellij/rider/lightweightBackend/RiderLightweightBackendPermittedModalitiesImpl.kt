/*
 * Application-level service: a PermittedModalitiesImpl constructed with the current application,
 * adding no behaviour of its own.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.components.Service
import com.intellij.util.application
import com.jetbrains.rdclient.protocol.PermittedModalitiesImpl

@Service
class RiderLightweightBackendPermittedModalitiesImpl : PermittedModalitiesImpl(application)
