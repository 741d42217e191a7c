package com.jetbrains.cidr;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Tells where the native helpers lie when the IDE runs from its sources.
 */
public abstract class OCPathManagerCustomization {
  public static final ExtensionPointName<OCPathManagerCustomization> EP_NAME =
    ExtensionPointName.create("com.intellij.cidr.ocPathManagerCustomization");

  @NotNull
  public abstract File getBinFileFromSources(@NotNull String relativePath);
}
