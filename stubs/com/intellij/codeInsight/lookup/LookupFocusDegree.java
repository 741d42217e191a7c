// Stand-in for the host platform's LookupFocusDegree: how strongly the lookup's selected item takes the typed keys.
package com.intellij.codeInsight.lookup;

public enum LookupFocusDegree {
  FOCUSED,
  SEMI_FOCUSED,
  UNFOCUSED
}
