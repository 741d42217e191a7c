// Stand-in for the host platform's ApplicationManager: holds the one application.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

/**
 * Disposing the parent puts back the application that setApplication replaced.
 */
public class ApplicationManager {
  protected static volatile Application ourApplication;

  public static Application getApplication() {
    return ourApplication;
  }

  public static void setApplication(Application application, Disposable parent) {
    Application old = ourApplication;
    ourApplication = application;
    Disposer.register(parent, () -> ourApplication = old);
  }
}
