// Stand-in for the host platform's WebBrowserManager: the configured browsers (the known ones, each active when its
// executable is found on PATH) and the default-browser policy.
package com.intellij.ide.browsers;

import com.intellij.ide.browsers.chrome.ChromeSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Service
public final class WebBrowserManager {
  private final List<WebBrowser> myBrowsers = new ArrayList<>();
  private final List<WebBrowser> myActive = new ArrayList<>();
  private DefaultBrowserPolicy myDefaultBrowserPolicy = DefaultBrowserPolicy.SYSTEM;

  public WebBrowserManager() {
    add("Chrome", BrowserFamily.CHROME, "google-chrome", new ChromeSettings());
    add("Chromium", BrowserFamily.CHROME, "chromium", new ChromeSettings());
    add("Firefox", BrowserFamily.FIREFOX, "firefox", null);
    add("Safari", BrowserFamily.SAFARI, "safari", null);
  }

  /**
   * This stub marks a browser active, and stores its absolute path, only when a PATH folder holds
   * an executable file with its command name; the platform's manager keeps active flags and paths
   * as user-editable settings instead.
   */
  private void add(String name, BrowserFamily family, String command, BrowserSpecificSettings settings) {
    String found = findOnPath(command);
    WebBrowser browser = new WebBrowser(name, family, found != null ? found : command, settings);
    myBrowsers.add(browser);
    if (found != null) myActive.add(browser);
  }

  private static String findOnPath(String command) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      File file = new File(dir, command);
      if (file.isFile() && file.canExecute()) return file.getAbsolutePath();
    }
    return null;
  }

  public static WebBrowserManager getInstance() {
    return ApplicationManager.getApplication().getService(WebBrowserManager.class);
  }

  public List<WebBrowser> getBrowsers() { return List.copyOf(myBrowsers); }

  public List<WebBrowser> getActiveBrowsers() { return List.copyOf(myActive); }

  public WebBrowser getFirstActiveBrowser() { return myActive.isEmpty() ? null : myActive.get(0); }

  public DefaultBrowserPolicy getDefaultBrowserPolicy() { return myDefaultBrowserPolicy; }

  public void setDefaultBrowserPolicy(DefaultBrowserPolicy policy) { myDefaultBrowserPolicy = policy; }
}
