/*
 * Builds File paths under the Library folder of the user's home. Each call computes the path
 * afresh and checks nothing on disk.
 */
package com.jetbrains.cidr;

import com.intellij.util.SystemProperties;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Folders of the user's macOS account (~/Library and its Preferences).
 */
public class OCCorePathManager {
  @NotNull
  public static File getUserLibraryDir() {
    return new File(SystemProperties.getUserHome(), "Library");
  }

  @NotNull
  public static File getUserLibrarySubFile(@NonNls @NotNull String relativePath) {
    return new File(getUserLibraryDir(), relativePath);
  }

  @NotNull
  public static File getUserPreferencesDirSubFile(@NonNls @NotNull String relativePath) {
    // Resolves relativePath against ~/Library/Preferences. The File(File, String) constructor
    // appends even an absolute relativePath as a child.
    return new File(getUserLibrarySubFile("Preferences"), relativePath);
  }
}
