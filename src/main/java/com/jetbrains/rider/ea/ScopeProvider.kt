package com.jetbrains.rider.ea

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The project's coroutine scope for the error reporter's work; it ends when the project closes. */
@Service(Service.Level.PROJECT)
class ScopeProvider(private val scope: CoroutineScope) {
  companion object {
    fun get(project: Project): CoroutineScope = project.getService(ScopeProvider::class.java).scope
  }
}
