// Stand-in for the host platform's WebBrowser: a configured browser: name, kind, executable path and settings.
package com.intellij.ide.browsers;

public final class WebBrowser {
  private final String myName;
  private final BrowserFamily myFamily;
  private final String myPath;
  private final BrowserSpecificSettings mySpecificSettings;

  public WebBrowser(String name, BrowserFamily family, String path, BrowserSpecificSettings specificSettings) {
    myName = name;
    myFamily = family;
    myPath = path;
    mySpecificSettings = specificSettings;
  }

  public String getName() { return myName; }

  public BrowserFamily getFamily() { return myFamily; }

  public String getPath() { return myPath; }

  public BrowserSpecificSettings getSpecificSettings() { return mySpecificSettings; }

  @Override
  public String toString() { return myName; }
}
