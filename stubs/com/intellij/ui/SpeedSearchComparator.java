// Stand-in for the host platform's SpeedSearchComparator: whether typed text matches an item's text.
package com.intellij.ui;

public class SpeedSearchComparator {
  private final boolean myCaseSensitive;

  public SpeedSearchComparator() {
    this(true);
  }

  public SpeedSearchComparator(boolean caseSensitive) {
    myCaseSensitive = caseSensitive;
  }

  public boolean matchingFragments(String pattern, String text) {
    if (text == null) return false;
    return myCaseSensitive ? text.contains(pattern) : text.toLowerCase().contains(pattern.toLowerCase());
  }
}
