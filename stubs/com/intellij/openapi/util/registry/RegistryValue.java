// Stand-in for the host platform's RegistryValue: one registry setting (see Registry). A key with no value
// anywhere reads as false, 0 or "".
package com.intellij.openapi.util.registry;

public final class RegistryValue {
  private final String myKey;

  RegistryValue(String key) {
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }

  public String asString() {
    String value = Registry.getInstance().value(myKey);
    return value == null ? "" : value;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(asString().trim());
  }

  public int asInteger() {
    try {
      return Integer.parseInt(asString().trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  public void setValue(String value) {
    Registry.getInstance().set(myKey, value);
  }

  public void setValue(boolean value) {
    setValue(String.valueOf(value));
  }

  public void setValue(int value) {
    setValue(String.valueOf(value));
  }

  /** Tells [listener] of this key's changes until [scope] ends. */
  public void addListener(RegistryValueListener listener, kotlinx.coroutines.CoroutineScope scope) {
    Registry.getInstance().addListener(myKey, listener);
    kotlinx.coroutines.Job job = scope.getCoroutineContext().get(kotlinx.coroutines.Job.Key);
    if (job != null) job.invokeOnCompletion(e -> { Registry.getInstance().removeListener(myKey, listener); return kotlin.Unit.INSTANCE; });
  }

  @Override
  public String toString() {
    return myKey + "=" + asString();
  }
}
