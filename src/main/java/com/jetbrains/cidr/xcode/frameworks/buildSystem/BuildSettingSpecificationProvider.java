package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A spec that declares build settings (their type, default and values).
 */
public interface BuildSettingSpecificationProvider {
  @NotNull
  Set<String> getBuildSettings();

  @Nullable
  BuildSettingSpecification getSpecification(@Nullable String settingName);
}
