// Stand-in for the host platform's DynamicBundle: messages read from a .properties resource bundle,
// with {0}-style parameters filled in.
package com.intellij;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Supplier;

public class DynamicBundle {
  private final String myPathToBundle;
  private final ClassLoader myLoader;
  private ResourceBundle myBundle;

  public DynamicBundle(String pathToBundle) {
    this(DynamicBundle.class, pathToBundle);
  }

  public DynamicBundle(Class<?> bundleClass, String pathToBundle) {
    myPathToBundle = pathToBundle;
    myLoader = bundleClass.getClassLoader();
  }

  public synchronized ResourceBundle getResourceBundle() {
    // Loaded with Locale.ROOT only, unlike the platform's DynamicBundle, which can also pick a
    // language pack's messages.
    if (myBundle == null) myBundle = ResourceBundle.getBundle(myPathToBundle, java.util.Locale.ROOT, myLoader);
    return myBundle;
  }

  public String getMessage(String key, Object... params) {
    String value;
    try {
      value = getResourceBundle().getString(key);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
    return params.length == 0 && !value.contains("''") ? value : MessageFormat.format(value, params);
  }

  public Supplier<String> getLazyMessage(String key, Object... params) {
    return () -> getMessage(key, params);
  }

  public boolean containsKey(String key) {
    return getResourceBundle().containsKey(key);
  }
}
