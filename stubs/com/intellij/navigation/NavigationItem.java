// Stand-in for the host platform's NavigationItem: an item a go-to popup lists, with its name and presentation.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
  String getName();

  ItemPresentation getPresentation();
}
