package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the display name and description of build settings.
 */
public interface BuildSettingDescriptionProvider {
  @Nullable
  BuildSettingDescription getDescription(@Nullable String settingName);

  @Nullable
  default String getCategoryDescription(@Nullable String category) {
    return null;
  }
}
