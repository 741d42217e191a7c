package com.jetbrains.cidr.xcode

/**
 * An error at operation of XPC connection objects.
 */
enum class XPCServiceConnectionError {
  /**
   * Each constant reports a problem with one of the files the connection needs.
   */
  SERVICE_FILE_ERROR,
  BRIDGE_SERVICE_FILE_ERROR,
  BRIDGE_SERVICE_PLIST_FILE_ERROR
}
