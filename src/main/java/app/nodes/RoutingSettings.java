/*
 * Groups routing components under a fixed name in package-private fields that other package code
 * fills in after construction; any left unset stay null.
 */
package app.nodes;

/**
 * A named bundle of routing components; components not supplied are null.
 */
final class RoutingSettings {
  final String name;
  NodeAccessor nodeAccessor;
  EdgeAccessor edgeAccessor;
  RouteFinder routeFinder;
  PathSmoother pathSmoother;
  PortResolver portResolver;
  PathCalculator pathCalculator;
  RouteConstraints routeConstraints;
  RouteFilter routeFilter;
  RouteStateSerializer stateSerializer;
  EdgeStyler edgeStyler;
  BendHandler bendHandler;
  StyleAssigner styleAssigner;
  RouteAdjuster routeAdjuster;
  SettingsListener listener;
  RouteOverlay overlay;
  PathHelper pathHelper;

  /**
   * Only the name is set here.
   */
  RoutingSettings(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }
}
