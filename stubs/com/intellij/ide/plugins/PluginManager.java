// Stand-in for the host platform's PluginManager.
package com.intellij.ide.plugins;

public final class PluginManager {
  public static IdeaPluginDescriptor[] getPlugins() {
    return PluginManagerCore.getPlugins().toArray(new IdeaPluginDescriptor[0]);
  }
}
