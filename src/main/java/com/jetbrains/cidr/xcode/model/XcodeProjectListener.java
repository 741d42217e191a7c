/*
 * Callbacks for Xcode workspace lifecycle, change and build events. Each defaults to a no-op, so
 * implementers override only what they need.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

public interface XcodeProjectListener {
  default void workspaceInitialized() { }
  default void switchedOpenContainer() { }

  default void workspaceChanged(@NotNull XcodeProjectEvent event) { }

  default void workspaceLoaded() { }
  default void buildFinished() { }
}
