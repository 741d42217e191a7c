package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import org.jetbrains.annotations.NotNull;

/**
 * A level of the build-setting chain (configuration, target, project, SDK, platform, spec, ...) and
 * the values it declares itself.
 */
@FunctionalInterface
public interface BuildSettingValuesProvider {
  @NotNull
  Dictionary getDeclaredBuildSettingValues();
}
