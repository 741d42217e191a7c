// Stand-in for the host platform's ChromeSettings: a custom profile folder and command-line options for Chrome-family browsers.
package com.intellij.ide.browsers.chrome;

import com.intellij.ide.browsers.BrowserSpecificSettings;

/**
 * This stub only stores these values; the platform's ChromeSettings also turns them into browser
 * launch arguments.
 */
public final class ChromeSettings extends BrowserSpecificSettings {
  private boolean myUseCustomProfile;
  private String myUserDataDirectoryPath;
  private String myCommandLineOptions = "";

  public boolean isUseCustomProfile() { return myUseCustomProfile; }

  public void setUseCustomProfile(boolean value) { myUseCustomProfile = value; }

  public String getUserDataDirectoryPath() { return myUserDataDirectoryPath; }

  public void setUserDataDirectoryPath(String value) { myUserDataDirectoryPath = value; }

  public String getCommandLineOptions() { return myCommandLineOptions; }

  public void setCommandLineOptions(String value) { myCommandLineOptions = value; }
}
