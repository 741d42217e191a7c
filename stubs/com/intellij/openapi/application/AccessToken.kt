// Stand-in for the host platform's AccessToken: something held until finished, usable with `use`.
package com.intellij.openapi.application

abstract class AccessToken : AutoCloseable {
  abstract fun finish()

  final override fun close() = finish()

  companion object {
    @JvmField
    val EMPTY_ACCESS_TOKEN: AccessToken = object : AccessToken() {
      override fun finish() {}
    }
  }
}
