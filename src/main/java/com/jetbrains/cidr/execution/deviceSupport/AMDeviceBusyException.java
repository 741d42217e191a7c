/*
 * Signals a busy device. The message is built from the device's name, and the device itself stays
 * reachable through getDevice.
 */
package com.jetbrains.cidr.execution.deviceSupport;

import org.jetbrains.annotations.NotNull;

/**
 * The device is locked by another session.
 */
public class AMDeviceBusyException extends AMDeviceException {
  @NotNull private final AMDevice myDevice;

  public AMDeviceBusyException(@NotNull AMDevice device) {
    super("Device " + device.getName() + " is busy");
    myDevice = device;
  }

  public @NotNull AMDevice getDevice() {
    return myDevice;
  }
}
