package app.nodes;

/**
 * Marker type of the package-level registry constructors; no instance is ever needed.
 */
final class RegistryAccessor {
  private RegistryAccessor() {
  }
}
