package app.nodes;

/**
 * Routing-settings role: told when a bundle is attached to a loader.
 */
public interface SettingsListener {
  void onAttach(SettingsLoader loader);
}
