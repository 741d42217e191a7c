// Stand-in for the host platform's PluginSet: the loaded plug-ins, all enabled.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.List;

public final class PluginSet {
  private final List<IdeaPluginDescriptor> myPlugins;

  PluginSet(List<IdeaPluginDescriptor> plugins) {
    myPlugins = plugins;
  }

  public boolean isPluginEnabled(PluginId id) {
    for (IdeaPluginDescriptor plugin : myPlugins) {
      if (plugin.getPluginId().equals(id)) return !PluginManagerCore.isDisabled(id);
    }
    return false;
  }
}
