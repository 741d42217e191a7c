// Stand-in for the host platform's Registry: named settings whose defaults the plug-in descriptor declares
// (<registryKey key=".." defaultValue=".."/>); a system property of the same name overrides one, and
// setValue changes it while the program runs.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Registry INSTANCE = new Registry();
  private final ConcurrentHashMap<String, String> myValues = new ConcurrentHashMap<>();

  public static Registry getInstance() {
    return INSTANCE;
  }

  /** Waits until the registry is loaded; the descriptor's keys are read before any project opens, so it returns at once. */
  public static void awaitLoad() {
  }

  public static RegistryValue get(String key) {
    return new RegistryValue(key);
  }

  public static boolean is(String key) {
    return get(key).asBoolean();
  }

  public static boolean is(String key, boolean defaultValue) {
    String value = INSTANCE.value(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int intValue(String key) {
    return get(key).asInteger();
  }

  public static int intValue(String key, int defaultValue) {
    String value = INSTANCE.value(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static String stringValue(String key) {
    return get(key).asString();
  }

  /** The value in force: set at run time, else a system property, else the descriptor's default; null when none. */
  String value(String key) {
    String value = myValues.get(key);
    if (value != null) return value;
    value = System.getProperty(key);
    if (value != null) return value;
    if (ApplicationManager.getApplication() == null) return null;
    for (ExtensionsAreaImpl.Entry entry : ExtensionsAreaImpl.of(ApplicationManager.getApplication()).entries("com.intellij.registryKey")) {
      if (key.equals(entry.getAttributes().get("key"))) return entry.getAttributes().get("defaultValue");
    }
    return null;
  }

  void set(String key, String value) {
    myValues.put(key, value);
  }
}
