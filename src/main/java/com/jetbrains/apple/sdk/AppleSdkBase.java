/*
 * Describes an SDK through abstract queries that subclasses answer: the platform and variant it
 * targets, its names, build version, LLVM target triple base, and paths under its home and
 * platform root. Only isSimulator and clone have bodies here, and isSimulator is derived from the
 * four simulator queries.
 */
package com.jetbrains.apple.sdk;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SDK of an Apple platform (or a Swift SDK for another system): what it targets and where it
 * lies.
 */
public abstract class AppleSdkBase implements Comparable<AppleSdkBase>, Cloneable {
  public abstract boolean isMacCatalyst();

  public abstract boolean isIOSDevice();

  public abstract boolean isIOSSimulator();

  public abstract boolean isTvDevice();

  public abstract boolean isTvSimulator();

  public abstract boolean isVisionDevice();

  public abstract boolean isVisionSimulator();

  public abstract boolean isWatchDevice();

  public abstract boolean isWatchSimulator();

  public abstract boolean isMacOS();

  public abstract boolean isLinux();

  public abstract boolean isWindows();

  /**
   * True when any of the iOS, tvOS, visionOS or watchOS simulator queries is true; Mac Catalyst,
   * device, macOS, Linux and Windows answers play no part.
   */
  public boolean isSimulator() {
    return isIOSSimulator() || isTvSimulator() || isVisionSimulator() || isWatchSimulator();
  }

  @NotNull
  public abstract String getUniqueID();

  @NotNull
  public abstract String getDefaultLLVMTargetTripleBase();

  @NotNull
  public abstract File getPlatformRootSubFilePath(@NotNull String relativePath);

  @NotNull
  public abstract String getName();

  @Nullable
  public abstract String getBuildVersion();

  @NotNull
  public abstract String getDisplayName();

  @Nullable
  public abstract String getVariant();

  @NotNull
  public abstract String getHomePath();

  @NotNull
  public abstract String getPlatformName();

  /**
   * Made public. Because the class is Cloneable, Object.clone makes a shallow field-by-field copy
   * and does not throw.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
