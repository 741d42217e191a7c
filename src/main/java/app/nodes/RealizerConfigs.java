package app.nodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registry of named realizer configurations. Each configuration is created
 * from a map of renderer classes to renderer instances and can be assigned
 * to a {@link NodeContext} by its name.
 */
public final class RealizerConfigs
{
  /**
   * The default realizer configuration that has no renderers assigned.
   */
  private final RealizerConfig defaultConfig;

  /**
   * Internal storage object for realizer configurations.
   * Maps {@code String}s, used as configuration names, to
   * {@code RealizerConfig} values.
   * @see #createMap()
   * @see #registerConfig(String, Map)
   * @see #getConfig(String)
   * @see #removeConfig(String)
   */
  Map configs = new HashMap();

  /**
   * The set of registered configuration names. This view is readonly and will
   * change its content when configurations are added or removed.
   * @see #getConfigNames()
   */
  Set configNames;

  RealizerConfigs(RegistryAccessor accessor) {
    this();
  }

  private RealizerConfigs() {
    // The default config is kept outside the registry map, so it never appears in getConfigNames
    // and cannot be fetched or removed by name.
    defaultConfig = new RealizerConfig("DEFAULT");
    // This is a live read-only view of the map's keys, so later register and remove calls show up
    // in it without rebuilding.
    configNames = Collections.unmodifiableSet(configs.keySet());
  }

  /**
   * Creates a new, empty mapping object for the construction and registering
   * of renderer configurations.
   * @return a container for keys and renderers
   */
  public Map createMap() {
    // Keys must be the renderer interface Class objects, such as NodePainter.class, because
    // createConfig looks them up by exactly those keys.
    return new HashMap();
  }

  /**
   * Creates a configuration from the given renderers and registers it under
   * the given name, replacing any configuration registered with that name.
   * @param confName the name of the configuration
   * @param confData maps renderer classes to renderer instances
   */
  public void registerConfig(String confName, Map confData) {
    RealizerConfig conf = createConfig(confName, confData);
    // Re-registering a name stores a new object, so realizers holding the old one keep it, and a
    // later setConfig with that name applies again because configs are compared by identity.
    configs.put(confName, conf);
  }

  /**
   * Selects and returns the specified internal renderer instance for
   * further treatment by the caller.
   * @param confName the name of the configuration registered with
   * {@code registerConfig}
   * @param painterClass should be one of the known delegation classes such as
   * {@code NodePainter.class}
   * @return the renderer or
   * <CODE>null</CODE> if there's no configuration with that name or that
   * renderer class is not supported
   */
  public Object getConfigFor(String confName, Class painterClass) {
    // An unknown name yields null here, whereas getConfig throws for it.
    RealizerConfig conf = (RealizerConfig)configs.get(confName);
    if (conf == null) {
      return null;
    }
    // Classes are compared by identity, so a subtype or implementation class of a listed type
    // falls through to null.
    if (painterClass == NodePainter.class) {
      return conf.painter;
    }
    if (painterClass == NodeLabelPainter.class) {
      return conf.labelPainter;
    }
    if (painterClass == NodeSizer.class) {
      return conf.sizer;
    }
    if (painterClass == NodeLabeler.class) {
      return conf.labeler;
    }
    if (painterClass == NodeHitTester.class) {
      return conf.hitTester;
    }
    if (painterClass == NodeRouter.class) {
      return conf.router;
    }
    if (painterClass == NodeSelector.class) {
      return conf.selector;
    }
    if (painterClass == NodeDrawer.class) {
      return conf.drawer;
    }
    if (painterClass == NodeBounds.class) {
      return conf.bounds;
    }
    if (painterClass == RouteVisitor.class) {
      return conf.visitor;
    }
    if (painterClass == NodeBehavior.class) {
      return conf.behavior;
    }
    if (painterClass == app.treeview.NodeDecorator.class) {
      return conf.decorator;
    }
    if (painterClass == NodeShape.class) {
      return conf.shape;
    }
    if (painterClass == NodeOverlayPainter.class) {
      return conf.overlay;
    }
    if (painterClass == NodeAlignment.class) {
      return conf.alignment;
    }
    if (painterClass == NodeSizeProvider.class) {
      return conf.sizeProvider;
    }
    if (painterClass == NodeFinalizer.class) {
      return conf.finalizer;
    }
    return null;
  }

  /**
   * Returns the default realizer configuration.
   * @return the default realizer configuration
   */
  RealizerConfig getDefaultConfig() {
    return defaultConfig;
  }

  /**
   * Returns the configuration with the given name and throws an
   * {@code IllegalArgumentException} if no such configuration was
   * registered.
   * @param name the configuration name
   * @return the configuration with the given name
   * @throws IllegalArgumentException if no config with the given name was
   * previously registered
   */
  RealizerConfig getConfig(String name) {
    RealizerConfig config = (RealizerConfig)configs.get(name);
    if (config == null) {
      throw new IllegalArgumentException("Given configuration " +
                                         "for GenericNodeRealizer does not " +
                                         "exist: \"" + name + "\"");
    }
    return config;
  }

  /**
   * Sets the configuration of the given realizer to the
   * registered configuration identified by the specified name.
   * Nothing is applied if the realizer already uses that configuration.
   * @param conf the realizer the configuration should be applied to
   * @param name the name of a registered configuration
   * @throws IllegalArgumentException if no config with the given name was
   * previously registered
   */
  public void setConfig(NodeContext conf, String name) {
    // try to access data first
    RealizerConfig confData = getConfig(name);
    // apply config
    if (conf.config != confData) {
      // assign fetched data
      conf.config = confData;
      // apply the new config to this realizers current settings
      applyConfig(conf);
    }
  }

  /**
   * Gets a set of the names of all currently registered realizer
   * configurations.
   * @return an immutable set containing the registered configuration names
   * @see #registerConfig
   */
  public Set getConfigNames() {
    return configNames;
  }

  /**
   * Removes the specified configuration from the internal storage.
   * @param name the name of a previously registered configuration
   */
  public void removeConfig(String name) {
    // Realizers already using the removed config keep their reference; only later lookups by name
    // fail.
    configs.remove(name);
  }

  /**
   * Updates the {@code NodeOverlayPainter} of the given realizer's current
   * configuration, if one is present, and invalidates the realizer's
   * layout and bounds.
   * @param conf the realizer which configuration should be applied
   */
  static void applyConfig(NodeContext conf) {
    // conf.config must be non-null here or this throws a NullPointerException.
    NodeOverlayPainter op = conf.config.overlay;
    if (op != null) {
      op.updateStyle(conf);
    }
    // Layout and bounds are invalidated even when no overlay painter is configured.
    conf.invalidateLayout();
    conf.invalidateBounds();
  }

  /**
   * Updates the specified realizers
   * configuration with the given configuration
   * name and a Map holding the corresponding renderers.
   * This will use {@code applyConfig(NodeContext conf)}.
   */
  static void applyConfig(NodeContext conf, String confName, Map confData) {
    // The config built here is not registered, so it is a different object from any registered
    // config of the same name.
    conf.config = createConfig(confName, confData);
    applyConfig(conf);
  }

  /** Creates a new config and fills in the renderers. */
  private static RealizerConfig createConfig
    (String confName, Map confData)
  {
    // A key missing from confData leaves that renderer null, and a value of the wrong type throws
    // ClassCastException on its cast.
    RealizerConfig conf = new RealizerConfig(confName);
    conf.painter = (NodePainter) confData.get(NodePainter.class);
    conf.labelPainter = (NodeLabelPainter) confData.get(NodeLabelPainter.class);

    conf.sizer = (NodeSizer) confData.get(NodeSizer.class);
    conf.labeler = (NodeLabeler) confData.get(NodeLabeler.class);
    conf.hitTester = (NodeHitTester) confData.get
      (NodeHitTester.class);
    conf.router = (NodeRouter) confData.get(NodeRouter.class);

    conf.selector = (NodeSelector) confData.get
      (NodeSelector.class);
    conf.drawer = (NodeDrawer) confData.get(NodeDrawer.class);
    conf.bounds = (NodeBounds) confData.get(NodeBounds.class);
    conf.visitor = (RouteVisitor) confData.get
      (RouteVisitor.class);

    conf.behavior = (NodeBehavior) confData.get
      (NodeBehavior.class);
    conf.decorator = (app.treeview.NodeDecorator) confData.get
      (app.treeview.NodeDecorator.class);
    conf.shape = (NodeShape) confData.get(NodeShape.class);
    conf.overlay = (NodeOverlayPainter) confData.get
      (NodeOverlayPainter.class);

    conf.alignment = (NodeAlignment) confData.get
      (NodeAlignment.class);
    conf.sizeProvider = (NodeSizeProvider) confData.get
      (NodeSizeProvider.class);

    conf.finalizer = (NodeFinalizer) confData.get
      (NodeFinalizer.class);

    return conf;
  }
}
