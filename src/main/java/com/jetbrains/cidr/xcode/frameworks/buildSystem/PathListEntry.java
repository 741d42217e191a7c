/*
 * Immutable pairing of a raw path-list string with the File it denotes and a flag marking the path
 * as recursive. Equality and hashing go through IntelliJ's FileUtil, so they compare files the
 * same way the platform does.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.util.io.FileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class PathListEntry {
  @NotNull private final String myValue;
  @NotNull private final File myFile;
  private final boolean isRecursive;

  public PathListEntry(@NotNull String value, @NotNull File file, boolean isRecursive) {
    myValue = value;
    myFile = file;
    this.isRecursive = isRecursive;
  }

  @NotNull
  public String getValue() {
      return myValue;
  }

  @NotNull
  public File getFile() {
      return myFile;
  }

  @NotNull
  public String getPath() {
      return myFile.getPath();
  }

  public boolean isRecursive() {
    return isRecursive;
  }

  @Override
  public String toString() {
      return myFile + (isRecursive ? "(/**)" : "") + " [" + myValue + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PathListEntry entry = (PathListEntry)o;

    if (isRecursive != entry.isRecursive) return false;
    // Uses FileUtil.filesEqual rather than File.equals, and hashCode pairs it with
    // FileUtil.fileHashCode so that equal entries always hash alike.
    if (!FileUtil.filesEqual(myFile, entry.myFile)) return false;
    if (!myValue.equals(entry.myValue)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the value hash, the file hash and the recursive flag with the usual multiply-by-31
    // scheme, covering the same three fields that equals compares.
    int result = 31 * myValue.hashCode() + FileUtil.fileHashCode(myFile);
    return 31 * result + (isRecursive ? 1 : 0);
  }
}
