// Stand-in for the host platform's PluginManagerCore: the plug-ins this host loaded (the one descriptor
// the launcher read), none disabled.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginManagerCore {
  private static final List<IdeaPluginDescriptor> ourPlugins = new CopyOnWriteArrayList<>();

  /** The id of the platform's own, core plug-in. */
  public static final String SPECIAL_IDEA_PLUGIN_ID = "IDEA CORE";

  public static final boolean isUnitTestMode = Boolean.getBoolean("idea.is.unit.test");

  /** Adds a loaded plug-in, in place of an earlier one with the same id. */
  public static void addPlugin(IdeaPluginDescriptor descriptor) {
    ourPlugins.removeIf(p -> p.getPluginId().equals(descriptor.getPluginId()));
    ourPlugins.add(descriptor);
  }

  public static List<IdeaPluginDescriptor> getPlugins() {
    return List.copyOf(ourPlugins);
  }

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    for (IdeaPluginDescriptor plugin : ourPlugins) {
      if (plugin.getPluginId().equals(id)) return plugin;
    }
    return null;
  }

  /** The plug-in whose class loader loads [className]: here the one plug-in, when there is one. */
  public static PluginId getPluginByClassName(String className) {
    return ourPlugins.isEmpty() ? null : ourPlugins.get(0).getPluginId();
  }

  public static boolean isDisabled(PluginId id) {
    return false;
  }

  /** Whether the host runs from its sources: here when -Didea.running.from.sources=true says so. */
  public static boolean isRunningFromSources() {
    return Boolean.getBoolean("idea.running.from.sources");
  }

  /** Whether the launcher has loaded the plug-ins yet. */
  public static boolean arePluginsInitialized() {
    return !ourPlugins.isEmpty();
  }

  public static PluginSet getPluginSet() {
    return new PluginSet(getPlugins());
  }
}
