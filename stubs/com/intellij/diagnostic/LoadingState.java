// Stand-in for the host platform's LoadingState: how far the application's start has come; this host's
// launcher has loaded everything before the plug-in's code runs.
package com.intellij.diagnostic;

public enum LoadingState {
  BOOTSTRAP, CONFIGURATION_STORE_INITIALIZED, COMPONENTS_REGISTERED, COMPONENTS_LOADED, APP_STARTED, PROJECT_OPENED;

  public boolean isOccurred() {
    return true;
  }
}
