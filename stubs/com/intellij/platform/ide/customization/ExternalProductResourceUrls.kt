// Stand-in for the host platform's product web addresses: the bug-report page is the address the system property
// idea.bug.report.url names, the technical-support page the one idea.support.url names (the description goes in
// their `description` parameter); no other address is set.
package com.intellij.platform.ide.customization

import com.intellij.util.Url
import com.intellij.util.Urls

interface ExternalProductResourceUrls {
  val technicalSupportUrl: ((description: String) -> String)?
    get() = System.getProperty("idea.support.url")?.let { page -> { description -> Urls.newFromEncoded(page).addParameters(mapOf("description" to description)).toExternalForm() } }
  val bugReportUrl: ((description: String) -> Url)?
    get() = System.getProperty("idea.bug.report.url")?.let { page -> { description -> Urls.newFromEncoded(page).addParameters(mapOf("description" to description)) } }

  companion object {
    private val NONE = object : ExternalProductResourceUrls {}

    @JvmStatic
    fun getInstance(): ExternalProductResourceUrls = NONE
  }
}
