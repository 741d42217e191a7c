// Stand-in for the host platform's SlowOperations: marks a known slow operation on the UI thread; nothing is checked here.
package com.intellij.util

import com.intellij.openapi.application.AccessToken

object SlowOperations {
  @JvmStatic
  fun knownIssue(ticket: String): AccessToken = AccessToken.EMPTY_ACCESS_TOKEN
}
