/*
 * Holds named RoutingSettings bundles of routing components keyed by their interface Class.
 * register builds a bundle from such a map and requires a PathCalculator and a BendHandler; lookup
 * reads one component back by name and Class; attach hands a bundle to a SettingsLoader. A
 * separate default bundle carrying only the two required components is built with the registry and
 * is never stored under a name.
 */
package app.nodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RoutingSettingsRegistry {
   /**
    * Name to RoutingSettings; registering a name again replaces its bundle.
    */
   Map settingsByName;
   private final RoutingSettings defaultSettings;
   /**
    * Unmodifiable live view of the map's keys, so it follows register and unregister but rejects
    * changes made through it.
    */
   Set settingNames;

   private RoutingSettingsRegistry() {
      this.defaultSettings = new RoutingSettings("DEFAULT");
      this.defaultSettings.bendHandler = new DefaultBendHandler();
      this.defaultSettings.pathCalculator = new DefaultPathCalculator();
      this.settingsByName = new HashMap();
      this.settingNames = Collections.unmodifiableSet(this.settingsByName.keySet());
   }

   /**
    * Each call returns a new mutable map with fresh default instances of the two required
    * components, so a caller can add entries and pass it to register.
    */
   public Map buildDefaultSettings() {
      HashMap settings = new HashMap();
      settings.put(BendHandler.class, new DefaultBendHandler());
      settings.put(PathCalculator.class, new DefaultPathCalculator());
      return settings;
   }

   /**
    * Absent keys leave their component null. All casts run before the checks, so a wrongly typed
    * value throws ClassCastException first; a failed check stores nothing and keeps any earlier
    * bundle under the name.
    */
   public void register(String name, Map values) {
      RoutingSettings settings = new RoutingSettings(name);
      settings.nodeAccessor = (NodeAccessor)values.get(NodeAccessor.class);
      settings.edgeAccessor = (EdgeAccessor)values.get(EdgeAccessor.class);
      settings.routeFinder = (RouteFinder)values.get(RouteFinder.class);
      settings.pathSmoother = (PathSmoother)values.get(PathSmoother.class);
      settings.portResolver = (PortResolver)values.get(PortResolver.class);
      settings.pathCalculator = (PathCalculator)values.get(PathCalculator.class);
      settings.routeConstraints = (RouteConstraints)values.get(RouteConstraints.class);
      settings.routeFilter = (RouteFilter)values.get(RouteFilter.class);
      settings.stateSerializer = (RouteStateSerializer)values.get(RouteStateSerializer.class);
      settings.edgeStyler = (EdgeStyler)values.get(EdgeStyler.class);
      settings.bendHandler = (BendHandler)values.get(BendHandler.class);
      settings.styleAssigner = (StyleAssigner)values.get(StyleAssigner.class);
      settings.routeAdjuster = (RouteAdjuster)values.get(RouteAdjuster.class);
      settings.listener = (SettingsListener)values.get(SettingsListener.class);
      settings.overlay = (RouteOverlay)values.get(RouteOverlay.class);
      settings.pathHelper = (PathHelper)values.get(PathHelper.class);
      if (settings.pathCalculator == null) {
         throw new IllegalArgumentException("Need PathCalculator instance!");
      } else if (settings.bendHandler == null) {
         throw new IllegalArgumentException("Need BendHandler instance!");
      } else {
         this.settingsByName.put(name, settings);
      }
   }

   /**
    * Classes are compared by identity, so a subtype's Class, an unlisted Class or an unknown name
    * all give null.
    */
   public Object lookup(String name, Class type) {
      RoutingSettings settings = (RoutingSettings)this.settingsByName.get(name);
      if (settings == null) {
         return null;
      } else if (type == NodeAccessor.class) {
         return settings.nodeAccessor;
      } else if (type == EdgeAccessor.class) {
         return settings.edgeAccessor;
      } else if (type == RouteFinder.class) {
         return settings.routeFinder;
      } else if (type == PathSmoother.class) {
         return settings.pathSmoother;
      } else if (type == PortResolver.class) {
         return settings.portResolver;
      } else if (type == PathCalculator.class) {
         return settings.pathCalculator;
      } else if (type == RouteConstraints.class) {
         return settings.routeConstraints;
      } else if (type == RouteFilter.class) {
         return settings.routeFilter;
      } else if (type == RouteStateSerializer.class) {
         return settings.stateSerializer;
      } else if (type == EdgeStyler.class) {
         return settings.edgeStyler;
      } else if (type == BendHandler.class) {
         return settings.bendHandler;
      } else if (type == StyleAssigner.class) {
         return settings.styleAssigner;
      } else if (type == RouteAdjuster.class) {
         return settings.routeAdjuster;
      } else if (type == SettingsListener.class) {
         return settings.listener;
      } else {
         return type == RouteOverlay.class ? settings.overlay : (type == PathHelper.class ? settings.pathHelper : null);
      }
   }

   RoutingSettings getDefaultSettings() {
      return this.defaultSettings;
   }

   public void attach(SettingsLoader loader, String name) {
      RoutingSettings settings = (RoutingSettings)this.settingsByName.get(name);
      if (settings == null) {
         throw new IllegalArgumentException();
      } else {
         // The same bundle by reference means nothing happens, not even a refresh; otherwise the
         // new bundle's listener hears onAttach before refresh runs.
         if (SettingsLoader.settingsOf(loader) != settings) {
            SettingsLoader.assign(loader, settings);
            if (SettingsLoader.settingsOf(loader).listener != null) {
               SettingsLoader.settingsOf(loader).listener.onAttach(loader);
            }

            loader.refresh();
         }

      }
   }

   public Set getNames() {
      return this.settingNames;
   }

   /**
    * An unknown name is ignored; a removed name also leaves the set getNames returned.
    */
   public void unregister(String name) {
      this.settingsByName.remove(name);
   }

   // Package-level entry to the private constructor.
   RoutingSettingsRegistry(Object unused) {
      this();
   }
}
