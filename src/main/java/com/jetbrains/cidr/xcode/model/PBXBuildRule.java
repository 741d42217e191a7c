/*
 * Represents a build rule object; its comment is its "isa" attribute, or null when absent.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXBuildRule extends PBXObject {
  public PBXBuildRule(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Override
  @Nullable
  public String getComment() {
    return getString("isa", null);
  }
}
