package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the build settings in force in some context, resolved through its provider chain.
 */
public interface BuildSettingsProvider {
  @NotNull
  BuildSetting getBuildSetting(@NonNls @NotNull String settingName);
}
