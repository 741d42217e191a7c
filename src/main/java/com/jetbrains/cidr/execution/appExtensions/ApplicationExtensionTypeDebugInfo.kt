package com.jetbrains.cidr.execution.appExtensions

/**
 * The debug information of one app extension type: its debug mode and the post-launch actions by host app
 * bundle id (the empty id holds the action for any host).
 */
internal data class ApplicationExtensionTypeDebugInfo(
  val debugMode: ApplicationExtensionDebugMode,
  val postLaunchActionsMap: MutableMap<String, String>,
)
