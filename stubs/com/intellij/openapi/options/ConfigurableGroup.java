// Stand-in for the host platform's ConfigurableGroup: a group of settings pages shown together in the settings dialog.
package com.intellij.openapi.options;

public interface ConfigurableGroup extends Configurable.Composite {
  String getDisplayName();
}
