package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simulator device: its name, UDID and the device families it serves.
 */
public abstract class SimulatorConfiguration {
  @NotNull private final String myName;
  @NotNull private final String myUdid;

  protected SimulatorConfiguration(@NotNull String name, @NotNull String udid) {
    myName = name;
    myUdid = udid;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getUdid() {
    return myUdid;
  }

  public abstract @NotNull List<Integer> getSupportedDeviceFamilies();

  /**
   * The simulator platform of a device family (1 iPhone, 2 iPad, 3 Apple TV, 4 Apple Watch,
   * 7 Apple Vision), or null for a family no simulator platform serves.
   */
  public static @Nullable ApplePlatform.Type getPlatformTypeForFamily(int deviceFamily) {
    switch (deviceFamily) {
      case 1:
      case 2:
        return ApplePlatform.Type.IOS_SIMULATOR;
      case 3:
        return ApplePlatform.Type.TVOS_SIMULATOR;
      case 4:
        return ApplePlatform.Type.WATCH_SIMULATOR;
      case 7:
        return ApplePlatform.Type.VISION_SIMULATOR;
      default:
        return null;
    }
  }

  @Override
  public String toString() {
    return myName + " (" + myUdid + ")";
  }
}
