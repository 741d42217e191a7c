package com.jetbrains.rider.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.coroutineScope

/** Once the project has opened, keeps the backend told whether power save mode is on. */
internal class PowerSaveModeActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        coroutineScope(PowerSaveModeActivityExecuteClosure2(project))
    }
}
