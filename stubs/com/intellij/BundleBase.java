// Stand-in for the host platform's BundleBase: whether messages are shown in a language other than English.
package com.intellij;

public final class BundleBase {
  public static boolean SHOW_LOCALIZED_MESSAGES = false;

  private BundleBase() {
  }
}
