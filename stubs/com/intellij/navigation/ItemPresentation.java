// Stand-in for the host platform's ItemPresentation: how an item is listed (its text and where it is).
package com.intellij.navigation;

public interface ItemPresentation {
  String getPresentableText();

  default String getLocationString() { return null; }
}
