/*
 * Closed set of error values, with NO_ERROR as the non-failure member.
 */
package com.jetbrains.cidr.execution

enum class JBDeviceFrameworkError {
  NO_ERROR, XCODE_NOT_FOUND, JB_DEVICE_FRAMEWORK_LOAD_ERROR, JB_DEVICE_SERVICE_FILE_ERROR, BRIDGE_SERVICE_FILE_ERROR, BRIDGE_SERVICE_PLIST_FILE_ERROR
}
