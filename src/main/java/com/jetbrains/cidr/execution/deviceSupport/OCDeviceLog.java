/*
 * Exposes one static logger shared by device-support code; the private constructor keeps the class
 * from being instantiated.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import com.intellij.openapi.diagnostic.Logger;

public final class OCDeviceLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.execution.deviceSupport");

  private OCDeviceLog() {
  }
}
