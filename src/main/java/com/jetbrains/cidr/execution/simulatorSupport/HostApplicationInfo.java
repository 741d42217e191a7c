package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.cidr.execution.deviceSupport.JBAppInfo;
import com.jetbrains.cidr.xcode.Dictionary;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An application that can host an app extension being debugged: an app installed on the device or
 * simulator, or a sentinel host application an Xcode plug-in names.
 */
public final class HostApplicationInfo {
  @NotNull private final String myBundleId;
  @NotNull private final String myDisplayName;
  @Nullable private final String myInstalledPath;

  public HostApplicationInfo(@NotNull String bundleId, @NotNull String displayName, @Nullable String installedPath) {
    myBundleId = bundleId;
    myDisplayName = displayName;
    myInstalledPath = installedPath;
  }

  public static @NotNull HostApplicationInfo create(@NotNull JBAppInfo appInfo) {
    return new HostApplicationInfo(appInfo.getBundleId(), appInfo.getBundleDisplayName(), appInfo.getBundlePath());
  }

  /**
   * From a sentinel host entry (bundleIdentifier, and optional name and path); null without a bundle
   * identifier.
   */
  public static @Nullable HostApplicationInfo create(@NotNull Dictionary entry) {
    @NonNls String bundleId = entry.getString("bundleIdentifier");
    if (bundleId == null) return null;
    String name = entry.getString("name");
    return new HostApplicationInfo(bundleId, name != null ? name : bundleId, entry.getString("path"));
  }

  public @NotNull String getBundleId() {
    return myBundleId;
  }

  public @NotNull String getDisplayName() {
    return myDisplayName;
  }

  public @Nullable String getInstalledPath() {
    return myInstalledPath;
  }
}
