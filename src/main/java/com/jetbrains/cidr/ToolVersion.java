/*
 * Holds a version's source text together with its three numeric parts and a Version built from
 * them. Ordering and bound checks go through that Version, so the text and the unknown flag don't
 * affect them. Only createUnknown makes an unknown version, with all parts zero.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.util.Version;

import org.jetbrains.annotations.NotNull;

/**
 * A tool's version as major.minor.patch, with the text it was read from; an unknown version
 * compares as 0.0.0.
 */
public final class ToolVersion implements Comparable<ToolVersion> {
  @NotNull private final String myText;
  private final int myMajor;
  private final int myMinor;
  private final int myPatch;
  /**
   * Set only by createUnknown; the public constructor always passes false.
   */
  private final boolean myUnknown;
  /**
   * The numeric part, for comparing with version bounds.
   */
  @NotNull public final Version versionNumber;

  public ToolVersion(@NotNull String text, int major, int minor, int patch) {
    this(text, major, minor, patch, false);
  }

  private ToolVersion(@NotNull String text, int major, int minor, int patch, boolean unknown) {
    myText = text;
    myMajor = major;
    myMinor = minor;
    myPatch = patch;
    myUnknown = unknown;
    // Built once here; every comparison below reads it.
    versionNumber = new Version(major, minor, patch);
  }

  @NotNull
  public static ToolVersion createUnknown(@NotNull String text) {
    return new ToolVersion(text, 0, 0, 0, true);
  }

  /**
   * The text the version was read from.
   */
  @NotNull
  public String getVersionString() {
    return myText;
  }

  public boolean isUnknown() {
    return myUnknown;
  }

  public int getMajor() {
    return myMajor;
  }

  public int getMinor() {
    return myMinor;
  }

  public int getPatch() {
    return myPatch;
  }

  /**
   * Missing parts count as zero: isOrGreaterThan(15) is isOrGreaterThan(15, 0, 0), so 15.0.0
   * passes and 14.9.9 fails.
   */
  public boolean isOrGreaterThan(int major) {
    return isOrGreaterThan(major, 0, 0);
  }

  public boolean isOrGreaterThan(int major, int minor) {
    return isOrGreaterThan(major, minor, 0);
  }

  public boolean isOrGreaterThan(int major, int minor, int patch) {
    return versionNumber.compareTo(major, minor, patch) >= 0;
  }

  /**
   * Exact negation: lessThan(15) holds for 14.9.9 and for an unknown version, which compares as
   * 0.0.0.
   */
  public boolean lessThan(int major) {
    return !isOrGreaterThan(major);
  }

  public boolean lessThan(int major, int minor) {
    return !isOrGreaterThan(major, minor);
  }

  @Override
  public int compareTo(@NotNull ToolVersion o) {
    return versionNumber.compareTo(o.versionNumber);
  }

  @Override
  public boolean equals(Object o) {
    // Needs the same text and the same numbers, so versions with equal parts but different text,
    // such as "15.0" and "15.0.0", are unequal even though compareTo gives 0.
    return o instanceof ToolVersion && ((ToolVersion)o).myText.equals(myText) && ((ToolVersion)o).versionNumber.equals(versionNumber);
  }

  @Override
  public int hashCode() {
    // Hashes the text only, which stays consistent with equals because equal objects share their
    // text.
    return myText.hashCode();
  }

  @Override
  public String toString() {
    return myText;
  }
}
