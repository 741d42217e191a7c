// Stand-in for the host platform's ComponentManagerEx: a container with a coroutine scope and suspending service lookup.
package com.intellij.openapi.components

import kotlinx.coroutines.CoroutineScope

interface ComponentManagerEx : ComponentManager {
  val coroutineScope: CoroutineScope

  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T =
    getService(keyClass) ?: throw IllegalStateException("Cannot find service ${keyClass.name}")
}
