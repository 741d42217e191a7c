/*
 * Builds this provider's declared settings by laying its own settings over its base's declared
 * settings, then caches the merged Dictionary. Because the field is private and never reset, later
 * changes to getSettings or to the base are not seen after the first call.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BuildSettingValuesProviderWithBase implements BuildSettingValuesProvider {

  private volatile Dictionary myBuildSettingsCache;

  @SuppressWarnings("ConstantConditions")
  @Override
  @NotNull
  public Dictionary getDeclaredBuildSettingValues() {
    // Two threads may both find the cache empty and compute it; the last write wins, and volatile
    // makes the stored Dictionary visible to other threads.
    if (myBuildSettingsCache == null) {
      final BuildSettingValuesProvider base = getBase();
      final Dictionary buildSettings;
      if (base == null) {
        // With no base, the Dictionary from getSettings is cached and returned as the same object,
        // not a copy.
        buildSettings = getSettings();
      }
      else {
        buildSettings = new Dictionary();
        buildSettings.putAll(base.getDeclaredBuildSettingValues());
        // Own settings are added after the base's, so on a shared key this provider's value
        // overrides the base's.
        buildSettings.putAll(getSettings());
      }
      myBuildSettingsCache = buildSettings;
    }
    return myBuildSettingsCache;
  }

  @Nullable
  protected abstract BuildSettingValuesProvider getBase();

  @NotNull
  protected abstract Dictionary getSettings();
}
