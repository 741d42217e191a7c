/*
 * After a project closes, fires afterCloseSolution on the shell model, but only if that model is
 * still bound. Any Exception from reaching the protocol or firing is caught and ignored, so this
 * listener never fails the close.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectLifecycleListener
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.protocol

class RiderSolutionEventsTracker : ProjectLifecycleListener {
    override fun afterProjectClosed(project: Project) {
        try {
            val shellModel = project.protocol.rdShellModel
            if (shellModel.isBound) {
                shellModel.afterCloseSolution.fire()
            }
        } catch (e: Exception) {
        }
    }
}
