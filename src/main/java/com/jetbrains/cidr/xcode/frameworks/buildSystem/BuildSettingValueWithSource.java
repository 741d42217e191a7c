/*
 * Pairs a setting's value with the provider that supplied it; both fields are final and annotated
 * non-null.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class BuildSettingValueWithSource {

  @NotNull
  public final Object value;

  @NotNull
  public final BuildSettingValuesProvider source;

  BuildSettingValueWithSource(@NotNull @NonNls Object value, @NotNull BuildSettingValuesProvider source) {
    this.value = value;
    this.source = source;
  }
}
