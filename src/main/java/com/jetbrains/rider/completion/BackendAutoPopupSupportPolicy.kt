package com.jetbrains.rider.completion

/** The auto-popup policy of the files the backend serves: the backend says when completion opens by itself, the front end shows it as the platform does. */
class BackendAutoPopupSupportPolicy : RiderAutoPopupSupportPolicy {
  override val backendPolicy = AutoPopupBackendSupportPolicy.TRUST_BACKEND
  override val frontendPolicy = AutoPopupFrontendSupportPolicy.GENERIC_IJ
}
