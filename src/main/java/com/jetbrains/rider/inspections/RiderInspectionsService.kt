/*
 * Project-level service that starts inspection runs through the solution's inspections model. A
 * run can target one runnable inspection by its position in the list, a set of project model ids,
 * or everything when both arguments are null. The runnable list is fetched by a synchronous call
 * on first access and cached for the service's lifetime.
 */
package com.jetbrains.rider.inspections

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.inspections.RiderRunInspectionsArgs
import com.jetbrains.rider.model.inspections.RiderRunnableInspectionModel
import com.jetbrains.rider.model.inspections.inspectionsModel
import com.jetbrains.rider.projectView.solution

@Service(Service.Level.PROJECT)
class RiderInspectionsService(private val project: Project) {
    val runnableInspections: List<RiderRunnableInspectionModel> by lazy { fetchRunnableInspections() }

    fun runInspections(inspection: RiderRunnableInspectionModel) {
        // The inspection is sent as its position in the cached list. indexOf yields -1 for an
        // inspection not found there, and that value is sent as is.
        val index = runnableInspections.indexOf(inspection)
        project.solution.inspectionsModel.runInspections.fire(RiderRunInspectionsArgs(index, null))
    }

    fun runInspections(projectModelIds: IntArray?) {
        project.solution.inspectionsModel.runInspections.fire(RiderRunInspectionsArgs(null, projectModelIds))
    }

    fun runInspections() {
        project.solution.inspectionsModel.runInspections.fire(RiderRunInspectionsArgs(null, null))
    }

    companion object {
        fun getInstance(project: Project): RiderInspectionsService = project.service<RiderInspectionsService>()
    }

    /**
     * sync blocks the calling thread until the reply arrives.
     */
    private fun fetchRunnableInspections() =
        project.solution.inspectionsModel.getRunnableInspections.sync(Unit).items
}
