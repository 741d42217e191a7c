// Stand-in for the host platform's Version: a major.minor.bugfix version, compared part by part.
package com.intellij.openapi.util;

public final class Version implements Comparable<Version> {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  /** Reads "1.2.3" (missing parts are 0, text after the numbers is ignored); null when it starts with no number. */
  public static Version parseVersion(String versionString) {
    if (versionString == null) return null;
    String[] parts = versionString.trim().split("[.\\-_ ]");
    int[] numbers = new int[3];
    int count = 0;
    for (String part : parts) {
      if (count == 3 || part.isEmpty() || !part.chars().allMatch(Character::isDigit)) break;
      numbers[count++] = Integer.parseInt(part);
    }
    return count == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
  }

  public boolean isOrGreaterThan(int major, int minor, int bugfix) {
    return compareTo(major, minor, bugfix) >= 0;
  }

  public boolean isOrGreaterThan(int major, int minor) {
    return isOrGreaterThan(major, minor, 0);
  }

  public boolean lessThan(int major, int minor, int bugfix) {
    return compareTo(major, minor, bugfix) < 0;
  }

  public int compareTo(int major, int minor, int bugfix) {
    if (this.major != major) return Integer.compare(this.major, major);
    if (this.minor != minor) return Integer.compare(this.minor, minor);
    return Integer.compare(this.bugfix, bugfix);
  }

  @Override
  public int compareTo(Version o) {
    return compareTo(o.major, o.minor, o.bugfix);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version)o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + bugfix;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }

  public Version(int major, int minor) {
    this(major, minor, 0);
  }

  public boolean is(int major) {
    return this.major == major;
  }

  public Version withoutBugfix() {
    return new Version(major, minor, 0);
  }

  /** "15.6" for 15.6.0, "15" for 15.0.0, "15.6.1" for 15.6.1. */
  public String toCompactString() {
    if (bugfix != 0) return toString();
    return minor != 0 ? major + "." + minor : String.valueOf(major);
  }
}
