/*
 * Keeps the solution's inspections model in step with the IDE power-save state. It first
 * subscribes to power-save changes on the project message bus, then pushes the current state once,
 * so the model is correct before any change arrives.
 */
package com.jetbrains.rider.inspections

import com.intellij.ide.PowerSaveMode
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.inspections.inspectionsModel
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope

internal class PowerSaveModeActivityExecuteClosure2(
    private val project: Project
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The connection has no parent disposable, so it lasts as long as the message bus.
        project.messageBus
            .connect()
            .subscribe(PowerSaveMode.TOPIC, PowerSaveMode.Listener {
                project.solution.inspectionsModel.powerSaveEnabled.set(PowerSaveMode.isEnabled())
            })

        project.solution.inspectionsModel.powerSaveEnabled.set(PowerSaveMode.isEnabled())
    }
}
