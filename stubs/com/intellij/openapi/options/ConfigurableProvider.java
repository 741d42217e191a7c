// Stand-in for the host platform's ConfigurableProvider: creates a settings page when it is first needed.
package com.intellij.openapi.options;

public abstract class ConfigurableProvider {
  public abstract Configurable createConfigurable();

  public boolean canCreateConfigurable() {
    return true;
  }
}
