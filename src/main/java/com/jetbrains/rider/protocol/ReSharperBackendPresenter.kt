/*
 * Provides the backend's display name, which subclasses can override, and caches it once from the
 * registered service.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.components.service

open class ReSharperBackendPresenter {
  protected open val backendName: String
    get() = "ReSharper"

  companion object {
    /**
     * Resolved lazily on first access and never again, so a service replaced later does not change
     * it.
     */
    val backendName: String by lazy { service<ReSharperBackendPresenter>().backendName }
  }
}
