/*
 * Attaches the dialog handlers to each DialogModel extension as it is created. The project is
 * resolved through the session, and each log channel is named after the session.
 */
package com.jetbrains.rider.dialog

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.dialog.DialogModel

class RiderDialogModelListener : RootExtListener<DialogModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DialogModel) {
        model.handleEvents({ session.getProjectFromSession() }, Logger.getInstance(RiderDialogModelListener::class.java.name + "#" + session.name))
    }

    /**
     * Gives a project only when the session holds exactly one project session. With none or
     * several, it gives null.
     */
    private fun ClientAppSession.getProjectFromSession(): Project? = projectSessions.singleOrNull()?.project
}
