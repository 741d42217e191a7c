package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simulator device of the CoreSimulator Devices folder: &lt;UDID&gt;/device.plist names the device,
 * its device type and its runtime, both looked up in the registry's state.
 */
public final class Xcode6SimulatorConfiguration extends SimulatorConfiguration {
  /**
   * By name, then newer runtime versions first, then by UDID.
   */
  public static final Comparator<SimulatorConfiguration> COMPARATOR = (a, b) -> {
    int result = StringUtil.compare(a.getName(), b.getName(), true);
    if (result != 0) return result;
    if (a instanceof Xcode6SimulatorConfiguration && b instanceof Xcode6SimulatorConfiguration) {
      result = StringUtil.compareVersionNumbers(((Xcode6SimulatorConfiguration)b).getVersion(), ((Xcode6SimulatorConfiguration)a).getVersion());
      if (result != 0) return result;
    }
    return a.getUdid().compareTo(b.getUdid());
  };

  @NotNull private final SimulatorDeviceType myDeviceType;
  @NotNull private final SimulatorRuntime myRuntime;

  public Xcode6SimulatorConfiguration(@NotNull String name,
                                      @NotNull String udid,
                                      @NotNull SimulatorDeviceType deviceType,
                                      @NotNull SimulatorRuntime runtime) {
    super(name, udid);
    myDeviceType = deviceType;
    myRuntime = runtime;
  }

  /**
   * Null when the folder has no device.plist or its device type or runtime is not installed.
   */
  static @Nullable Xcode6SimulatorConfiguration read(@NotNull File dir, @NotNull SimulatorsRegistry.State state)
    throws InvalidSpecException, IOException {
    File devicePlist = new File(dir, "device.plist");
    if (!devicePlist.isFile()) return null;
    Plist plist = PlistDriver.readAnyFormat(devicePlist);
    @NonNls String udid = plist.getNotNullString("UDID");
    @NonNls String name = plist.getNotNullString("name");
    SimulatorDeviceType deviceType = state.findDeviceType(plist.getString("deviceType"));
    SimulatorRuntime runtime = state.findRuntime(plist.getString("runtime"));
    if (deviceType == null || runtime == null) return null;
    return new Xcode6SimulatorConfiguration(name, udid, deviceType, runtime);
  }

  public @NotNull SimulatorDeviceType getDeviceType() {
    return myDeviceType;
  }

  public @NotNull SimulatorRuntime getRuntime() {
    return myRuntime;
  }

  public @NotNull String getVersion() {
    return myRuntime.getVersion();
  }

  @Override
  public @NotNull List<Integer> getSupportedDeviceFamilies() {
    return myDeviceType.getSupportedDeviceFamilies();
  }

  /**
   * The host's architecture when the device type runs it (or names none), else the device type's
   * first architecture.
   */
  public @NotNull ArchitectureValue getLaunchArchitecture() {
    List<String> archs = myDeviceType.getSupportedArchs();
    if (archs.isEmpty() || archs.contains(ArchitectureValue.HOST_ARCH.getId())) return ArchitectureValue.HOST_ARCH;
    return new ArchitectureValue(archs.get(0));
  }
}
