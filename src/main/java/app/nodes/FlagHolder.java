package app.nodes;

/**
 * A port of a node: its configuration and whether it is active (selected).
 */
public class FlagHolder {
  PortConfig configuration;
  private boolean active;

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * The name of the applied configuration, or null.
   */
  public String getConfigurationName() {
    return configuration == null ? null : configuration.name;
  }
}
