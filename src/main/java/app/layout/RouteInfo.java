package app.layout;

/**
 * What a layout knows of a route.
 */
public class RouteInfo {
}
