// Stand-in for the host platform's RegistryManager: the registry as a service; it is loaded with the descriptor.
package com.intellij.openapi.util.registry

class RegistryManager private constructor() {
  /** Returns once the registry is loaded (at once here: the descriptor's keys are read at the start). */
  suspend fun awaitRegistryLoad() = Registry.awaitLoad()

  companion object {
    private val instance = RegistryManager()

    fun getInstance(): RegistryManager = instance

    suspend fun getInstanceAsync(): RegistryManager = instance
  }
}
