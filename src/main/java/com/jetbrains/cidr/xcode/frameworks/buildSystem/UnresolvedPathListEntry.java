/*
 * Immutable value object that pairs a raw, not yet resolved path-list entry with a recursive flag.
 * Equality and hashing use both fields, so the same text with and without the flag counts as two
 * distinct entries.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NotNull;

public class UnresolvedPathListEntry {

  @NotNull
  private final String myUnresolvedValue;
  private final boolean isRecursive;

  public UnresolvedPathListEntry(@NotNull String unresolvedValue, boolean isRecursive) {
    myUnresolvedValue = unresolvedValue;
    this.isRecursive = isRecursive;
  }

  @NotNull
  public String getUnresolvedValue() {
    return myUnresolvedValue;
  }

  public boolean isRecursive() {
    return isRecursive;
  }

  @Override
  public String toString() {
    return myUnresolvedValue + (isRecursive ? "(/**)" : "");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final UnresolvedPathListEntry that = (UnresolvedPathListEntry)o;

    if (isRecursive != that.isRecursive) return false;
    if (!myUnresolvedValue.equals(that.myUnresolvedValue)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myUnresolvedValue.hashCode();
    result = 31 * result + (isRecursive ? 1 : 0);
    return result;
  }
}
