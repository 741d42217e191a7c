package com.jetbrains.rider.utils

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

/** Tells in the log of backend activities the front end waited on for longer than [slowMs]. */
@Service
class BackendPerformanceWatcher {
  val slowMs: Long = 3000

  companion object {
    fun getInstance(): BackendPerformanceWatcher = service()
  }
}

/** Watches [activity] of [category] in [project]'s backend while [lifetime] lasts; a slow one is logged when it ends. */
fun BackendPerformanceWatcher.withBackendPerformanceWatcher(project: Project, lifetime: Lifetime, category: String, activity: String) {
  val start = System.currentTimeMillis()
  lifetime.onTermination {
    val took = System.currentTimeMillis() - start
    if (took > slowMs) logger<BackendPerformanceWatcher>().warn("[$category] ${project.name}: the backend took $took ms on $activity")
  }
}
