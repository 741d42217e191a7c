// Stand-in for the host platform's Configurable: a named settings page.
package com.intellij.openapi.options;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default String getHelpTopic() {
    return null;
  }

  /** A page that fills the dialog itself, without a scroll pane around it. */
  interface NoScroll {
  }

  /** A page built from the extensions of the points it names; it is made anew when they change. */
  interface WithEpDependencies {
    java.util.Collection<com.intellij.openapi.extensions.BaseExtensionPointName<?>> getDependencies();
  }

  interface Composite {
    Configurable[] getConfigurables();
  }
}
