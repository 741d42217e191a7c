package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SimpleModificationTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project object shown by name (targets, references, proxies). Where it has an attributes
 * modification tracker, every attribute change counts in it, so values cached from the attributes
 * can depend on it.
 */
public abstract class PBXContainerItem extends PBXObject {
  @Nullable protected final SimpleModificationTracker myAttributesModificationTracker = createAttributesModificationTracker();

  public PBXContainerItem(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @NlsSafe
  public abstract String getDisplayName();

  /**
   * A tracker of attribute changes, for items whose derived values are cached; none by default.
   */
  @Nullable
  protected SimpleModificationTracker createAttributesModificationTracker() {
    return null;
  }

  @Override
  public void setAttribute(@NotNull String key, @Nullable Object value, boolean check) {
    super.setAttribute(key, value, check);
    if (myAttributesModificationTracker != null) {
      myAttributesModificationTracker.incModificationCount();
    }
  }
}
