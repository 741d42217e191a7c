package com.jetbrains.cidr.execution.appExtensions

/**
 * How an app extension type is debugged, as the `debugMode` of an Xcode extension-point entry names it.
 */
enum class ApplicationExtensionDebugMode(val id: String) {
  DEFAULT("default");

  companion object {
    /**
     * The mode whose id (or constant name) is [value], ignoring case; null for a value no mode has.
     */
    fun parse(value: String): ApplicationExtensionDebugMode? =
      entries.firstOrNull { it.id.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
  }
}
