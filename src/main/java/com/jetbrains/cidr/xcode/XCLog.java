/*
 * Holds one shared logger for the Xcode model's diagnostic messages.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.diagnostic.Logger;

public final class XCLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.xcode");

  private XCLog() {
  }
}
