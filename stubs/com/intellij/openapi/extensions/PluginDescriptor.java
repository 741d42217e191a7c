// Stand-in for the host platform's PluginDescriptor: a plug-in's id and the class loader of its classes.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
  PluginId getPluginId();

  ClassLoader getPluginClassLoader();
}
