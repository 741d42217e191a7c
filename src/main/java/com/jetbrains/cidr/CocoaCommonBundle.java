package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Messages of the Xcode choice, the Xcode settings page and the device support.
 */
public final class CocoaCommonBundle {
  @NonNls private static final String BUNDLE = "messages.CocoaCommonBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(CocoaCommonBundle.class, BUNDLE);

  private CocoaCommonBundle() {
  }

  @NotNull
  public static String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
