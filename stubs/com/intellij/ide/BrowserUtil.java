// Stand-in for the host platform's BrowserUtil: this headless host opens no browser; it names the address.
package com.intellij.ide;

import com.intellij.idea.HostConsole;

public final class BrowserUtil {
  public static void browse(String url) {
    HostConsole.getOutput().println("Open in browser: " + url);
  }

  public static void browse(java.net.URI uri) {
    browse(uri.toString());
  }

  public static void browse(String url, com.intellij.openapi.project.Project project) {
    browse(url);
  }
}
