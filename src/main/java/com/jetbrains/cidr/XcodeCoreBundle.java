/*
 * Looks up localized messages in the messages.XcodeCoreBundle resource bundle through one shared
 * DynamicBundle.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Messages of the Xcode project model and the Xcode version checks.
 */
public final class XcodeCoreBundle {
  @NonNls private static final String BUNDLE = "messages.XcodeCoreBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(XcodeCoreBundle.class, BUNDLE);

  private XcodeCoreBundle() {
  }

  /**
   * Returns the message for key with params substituted into its placeholders.
   */
  @NotNull
  public static String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
