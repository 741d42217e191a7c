package com.jetbrains.rider.services

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.messageBox.MessageBoxModel

/** Answers the backend's message boxes of each backend session, as soon as its root model binds. */
class RiderMessageBoxModelListener : RootExtListener<MessageBoxModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: MessageBoxModel) {
        model.handleEvents()
    }
}
