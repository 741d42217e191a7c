package app.nodes;

/**
 * Something that takes its routing components from a registered bundle; refresh marks it to
 * rebuild its route with the new bundle.
 */
public class SettingsLoader {
  private RoutingSettings settings;
  private boolean valid = true;

  static RoutingSettings settingsOf(SettingsLoader loader) {
    return loader.settings;
  }

  static void assign(SettingsLoader loader, RoutingSettings settings) {
    loader.settings = settings;
  }

  public void refresh() {
    valid = false;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * The name of the attached bundle, or null.
   */
  public String getSettingsName() {
    return settings == null ? null : settings.name;
  }
}
