/*
 * Holds named port configurations, each bundling up to seven handler objects keyed by their
 * interface class. register builds a configuration from a class-to-handler map, applyConfig
 * assigns a named configuration to a port, and getPortValue reads one handler back by class. The
 * names set shares the registry's map, so registering or unregistering shows in getNames at once.
 */
package app.nodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PortConfigRegistry {
   final Map configs;
   final Set configNames;
   final PortConfig defaultConfig;

   private PortConfigRegistry() {
      this.configs = new HashMap();
      // This is an unmodifiable live view of the key set: callers cannot change the names through
      // it, but it reflects every later put and remove.
      this.configNames = Collections.unmodifiableSet(this.configs.keySet());
      this.defaultConfig = new PortConfig("DEFAULT");
   }

   public Map createMap() {
      return new HashMap();
   }

   /**
    * Handlers absent from the map are stored as null, and registering an existing name replaces
    * its configuration.
    */
   public void register(String name, Map implementations) {
      PortConfig config = new PortConfig(name);
      config.u4Handler = (u4)implementations.get(u4.class);
      config.uTHandler = (uT)implementations.get(uT.class);
      config.dgHandler = (dg)implementations.get(dg.class);
      config.mHandler = (_M)implementations.get(_M.class);
      config.j7Handler = (j7)implementations.get(j7.class);
      config.hHandler = (h)implementations.get(h.class);
      config.aRHandler = (aR)implementations.get(aR.class);
      this.configs.put(name, config);
   }

   public void unregister(String name) {
      this.configs.remove(name);
   }

   public Set getNames() {
      return this.configNames;
   }

   public void applyConfig(FlagHolder port, String name) {
      PortConfig config = (PortConfig)this.configs.get(name);
      // An unknown name fails here, while getPortValue returns null for the same name.
      if (config == null) {
         throw new IllegalArgumentException("NodePort configuration does not exist: \"" + name + "\"");
      } else {
         if (port.configuration != config) {
            port.configuration = config;
         }

      }
   }

   public Object getPortValue(String name, Class type) {
      PortConfig config = (PortConfig)this.configs.get(name);
      if (config == null) {
         return null;
      } else if (type == u4.class) {
         return config.u4Handler;
      } else if (type == uT.class) {
         return config.uTHandler;
      } else if (type == dg.class) {
         return config.dgHandler;
      } else if (type == _M.class) {
         return config.mHandler;
      } else if (type == j7.class) {
         return config.j7Handler;
      } else if (type == h.class) {
         return config.hHandler;
      } else {
         // A class outside the seven handler types also yields null.
         return type == aR.class ? config.aRHandler : null;
      }
   }

   PortConfig getDefaultConfig() {
      return this.defaultConfig;
   }

   PortConfigRegistry(RegistryAccessor accessor) {
      this();
   }
}
