// Stand-in for the host platform's IdeaPluginDescriptor: a loaded plug-in's id, folder and name.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.nio.file.Path;

public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  Path getPluginPath();

  String getName();

  String getVersion();

  String getVendor();

  ClassLoader getPluginClassLoader();

  /** Whether the plug-in ships with the product. */
  default boolean isBundled() {
    return false;
  }
}
