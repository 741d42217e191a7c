// Stand-in for the host platform's SearchableConfigurable: a settings page with an id it can be opened by.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();

  default Runnable enableSearch(String option) {
    return null;
  }
}
