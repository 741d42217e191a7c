package com.jetbrains.rider.completion

/** What a language registers at "com.intellij.backend.autoPopup.support": who decides on auto-popup. */
interface RiderAutoPopupSupportPolicy {
  val backendPolicy: AutoPopupBackendSupportPolicy
  val frontendPolicy: AutoPopupFrontendSupportPolicy
}

enum class AutoPopupBackendSupportPolicy {
  IGNORE_BACKEND,
  TRUST_BACKEND
}

enum class AutoPopupFrontendSupportPolicy {
  GENERIC_IJ
}
