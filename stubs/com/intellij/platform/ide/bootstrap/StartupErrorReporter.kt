// Stand-in for the host platform's start-up error report: printed, as this host has no window to show it in.
package com.intellij.platform.ide.bootstrap

object StartupErrorReporter {
  @JvmStatic
  fun showError(title: String, message: String) {
    System.err.println("$title: $message")
  }
}
