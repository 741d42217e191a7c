// Stand-in for the host platform's InitProjectActivity: run while a project opens, before its start-up activities.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface InitProjectActivity {
  suspend fun run(project: Project)
}
