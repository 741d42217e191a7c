// Stand-in for the host platform's Navigatable: something that can take the user to where it points.
package com.intellij.pom;

public interface Navigatable {
  Navigatable[] EMPTY_NAVIGATABLE_ARRAY = new Navigatable[0];

  void navigate(boolean requestFocus);

  boolean canNavigate();

  boolean canNavigateToSource();
}
