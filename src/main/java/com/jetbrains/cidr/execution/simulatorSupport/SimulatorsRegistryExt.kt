/*
 * Suspends until the registry's initial refresh future completes, then returns that registry.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import kotlinx.coroutines.future.await

object SimulatorsRegistryExt {
  suspend fun getInstanceAndWaitLoaded(): SimulatorsRegistry {
    val instance = SimulatorsRegistry.getInstance()
    instance.initRefreshFuture.await()
    return instance
  }
}
