// Stand-in for the host platform's product web addresses: this host has none.
package com.intellij.platform.ide.customization

interface ExternalProductResourceUrls {
  val technicalSupportUrl: ((description: String) -> String)? get() = null
  val bugReportUrl: ((description: String) -> String)? get() = null

  companion object {
    private val NONE = object : ExternalProductResourceUrls {}

    @JvmStatic
    fun getInstance(): ExternalProductResourceUrls = NONE
  }
}
