// Stand-in for the host platform's GeneralLocalSettings: this machine's own general settings (the alternative browser's path).
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

@Service
public final class GeneralLocalSettings {
  private String myBrowserPath = "";

  public static GeneralLocalSettings getInstance() {
    return ApplicationManager.getApplication().getService(GeneralLocalSettings.class);
  }

  public String getBrowserPath() { return myBrowserPath; }

  public void setBrowserPath(String path) { myBrowserPath = path; }
}
