/*
 * Immutable pair of build output folders, set once in the constructor; either folder may be null.
 */
package com.jetbrains.cidr.xcode.model;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Where builds put their products (SYMROOT) and intermediates (OBJROOT).
 */
public final class BuildLocationPaths {
  @Nullable private final File myProductsPath;
  @Nullable private final File myIntermediatesPath;

  public BuildLocationPaths(@Nullable File productsPath, @Nullable File intermediatesPath) {
    myProductsPath = productsPath;
    myIntermediatesPath = intermediatesPath;
  }

  @Nullable
  public File getProductsPath() {
    return myProductsPath;
  }

  @Nullable
  public File getIntermediatesPath() {
    return myIntermediatesPath;
  }
}
