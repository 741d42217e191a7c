/*
 * Holds display metadata for one build setting: a name, a description and an optional ordered map
 * from setting values to their own name and description. The fields are package-private and have
 * no setters, so they are filled in directly or by the two-argument constructor. getValueSpecs
 * always returns a read-only map, empty when there are none.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.XcodeCoreBundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildSettingDescription {
  @Nullable String displayName;
  @Nullable String displayDescription;
  /**
   * Null when the setting has no per-value descriptions; LinkedHashMap keeps values in insertion
   * order for display.
   */
  @Nullable LinkedHashMap<String, ValueDescription> valueSpecs;

  public BuildSettingDescription() {
  }

  public BuildSettingDescription(
    @Nullable String displayName,
    @Nullable String displayDescription
  ) {
    this.displayName = displayName;
    this.displayDescription = displayDescription;
  }

  public @Nullable String getDisplayName() {
    return displayName;
  }

  public @Nullable String getDisplayDescription() {
    return displayDescription;
  }

  public @NotNull Map<String, ValueDescription> getValueSpecs() {
    // Returns a read-only view, not a copy, so later changes to valueSpecs show through it.
    final Map<String, ValueDescription> map = valueSpecs == null ? Collections.emptyMap() : Collections.unmodifiableMap(valueSpecs);
    return map;
  }

  public static class ValueDescription {
    @Nullable String displayName;
    @Nullable String displayDescription;

    public @Nullable @NlsSafe String getDisplayName() {
      return displayName;
    }

    public @Nullable @NlsSafe String getDisplayDescription() {
      return displayDescription;
    }

    @Override
    public String toString() {
      return displayName + " = " + displayDescription;
    }
  }

  @Override
  public String toString() {
    // Formats the name and description pair with the number of value specs, using 0 when there are
    // none.
    return XcodeCoreBundle.message("project.settings.with.child.values", (displayName + " = " + displayDescription),
                                   (valueSpecs != null ? valueSpecs.size() : 0));
  }
}
