/*
 * Abstract lookup of Swift SDKs, reached through getInstance, which asks the application for the
 * service registered under this class.
 */
package com.jetbrains.apple.sdk;

import com.intellij.openapi.application.ApplicationManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SDKs of the chosen Xcode; an application service.
 */
public abstract class AppleSdkManagerBase {
  @NotNull
  public static AppleSdkManagerBase getInstance() {
    return ApplicationManager.getApplication().getService(AppleSdkManagerBase.class);
  }

  @NotNull
  public abstract List<? extends AppleSdkBase> getSwiftSdks();

  @Nullable
  public abstract AppleSdkBase getHostSwiftSdk();

  @Nullable
  public abstract AppleSdkBase findSdk(@NotNull String name);

  /**
   * Unlike findSdk, the key itself may be null here, and the result may be null too.
   */
  @Nullable
  public abstract AppleSdkBase findSdkByPath(@Nullable String path);

  /**
   * Returns a non-null list of SDKs for a platform name, where findSdk yields one SDK or null.
   */
  @NotNull
  public abstract List<? extends AppleSdkBase> findSdksForPlatformName(@NotNull String name);
}
