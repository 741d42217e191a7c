package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the project-level coroutine scope ([cs]) used by global navigation requests.
 */
@Service(Service.Level.PROJECT)
class RiderGlobalNavigationRequestorScopeHolder(val cs: CoroutineScope) {

  /**
   * Resolves the per-project service instance, so every caller in one project shares the same
   * scope.
   */
  companion object {
    @JvmStatic
    fun getInstance(project: Project): RiderGlobalNavigationRequestorScopeHolder = project.service()
  }
}
