// Stand-in for the host platform's DefaultPluginDescriptor: a descriptor known by its id alone, loading with the
// platform's class loader.
package com.intellij.openapi.extensions;

public class DefaultPluginDescriptor implements PluginDescriptor {
  private final PluginId myId;

  public DefaultPluginDescriptor(String id) {
    myId = PluginId.getId(id);
  }

  @Override
  public PluginId getPluginId() {
    return myId;
  }

  @Override
  public ClassLoader getPluginClassLoader() {
    return DefaultPluginDescriptor.class.getClassLoader();
  }
}
