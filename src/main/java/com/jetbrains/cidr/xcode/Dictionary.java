package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A string-keyed attribute map read from a plist, a spec file or a project file, with typed getters.
 * Values of an unexpected class read as absent.
 */
public class Dictionary extends AbstractMap<String, Object> {
  public static final Dictionary EMPTY_DICTIONARY = new Dictionary(Collections::emptyMap);

  private final Map<String, Object> myMap;

  public Dictionary() {
    this(LinkedHashMap::new);
  }

  public Dictionary(@NotNull Supplier<? extends Map<String, Object>> mapSupplier) {
    myMap = mapSupplier.get();
  }

  /**
   * Whether a value may be stored; subclasses narrow the accepted classes.
   */
  protected boolean isValidAttribute(@Nullable Object value) {
    return true;
  }

  protected void checkAttribute(@Nullable Object value) {
    if (!isValidAttribute(value)) {
      throw new IllegalArgumentException("Invalid attribute value: " + value + " (" + value.getClass().getName() + ")");
    }
  }

  @Override
  public Object get(Object key) {
    return myMap.get(key);
  }

  @Override
  public Object put(String key, Object value) {
    return myMap.put(key, value);
  }

  @Override
  public Object remove(Object key) {
    return myMap.remove(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return myMap.containsKey(key);
  }

  @Override
  public int size() {
    return myMap.size();
  }

  @Override
  public void clear() {
    myMap.clear();
  }

  @NotNull
  @Override
  public Set<Entry<String, Object>> entrySet() {
    return myMap.entrySet();
  }

  public void setAttribute(@NotNull @NonNls String key, @Nullable Object value) {
    setAttribute(key, value, true);
  }

  /**
   * A null value removes the attribute.
   */
  public void setAttribute(@NotNull @NonNls String key, @Nullable Object value, boolean check) {
    if (value == null) {
      remove(key);
      return;
    }
    if (check) checkAttribute(value);
    put(key, value);
  }

  @Nullable
  public <T> T getAttribute(@NotNull @NonNls String key, @Nullable Class<T> valueClass) {
    return checked(get(key), valueClass);
  }

  @Nullable
  public <T> T getAttribute(@NotNull @NonNls String key, @Nullable Class<T> valueClass, @Nullable T defaultValue) {
    final T value = getAttribute(key, valueClass);
    return value == null ? defaultValue : value;
  }

  @NotNull
  public <T> T getNotNullAttribute(@NotNull @NonNls String key, @Nullable Class<T> valueClass) {
    return notNull(key, getAttribute(key, valueClass));
  }

  @Nullable
  public String getString(@NotNull @NonNls String key) {
    return getAttribute(key, String.class);
  }

  @Nullable
  public String getString(@NotNull @NonNls String key, @Nullable String defaultValue) {
    return getAttribute(key, String.class, defaultValue);
  }

  /**
   * The string value, or null when the attribute is absent or not a string.
   */
  @Nullable
  public String tryGetString(@NotNull @NonNls String key) {
    final Object value = get(key);
    return value instanceof String ? (String)value : null;
  }

  @NotNull
  public String getNotNullString(@NotNull @NonNls String key) {
    return notNull(key, getString(key));
  }

  public int getInt(@NotNull @NonNls String key, int defaultValue) {
    final Object value = get(key);
    if (value instanceof Number) return ((Number)value).intValue();
    if (value instanceof String) {
      try {
        return Integer.parseInt(((String)value).trim());
      }
      catch (NumberFormatException ignored) {
      }
    }
    return defaultValue;
  }

  public boolean getBoolean(@NotNull @NonNls String key) {
    return getBoolean(key, false);
  }

  /**
   * Booleans are stored as Boolean (plists) or as the strings YES/NO, true/false, 1/0 (project and
   * spec files).
   */
  public boolean getBoolean(@NotNull @NonNls String key, boolean defaultValue) {
    final Object value = get(key);
    if (value instanceof Boolean) return (Boolean)value;
    if (value instanceof Number) return ((Number)value).intValue() != 0;
    if (value instanceof String) {
      final String s = ((String)value).trim();
      if ("YES".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s)) return true;
      if ("NO".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "0".equals(s)) return false;
    }
    return defaultValue;
  }

  @Nullable
  public Dictionary getDictionary(@NotNull @NonNls String key) {
    return getAttribute(key, Dictionary.class);
  }

  public Dictionary getDictionary(@NotNull @NonNls String key, @Nullable Dictionary defaultValue) {
    return getAttribute(key, Dictionary.class, defaultValue);
  }

  /**
   * The list stored under the key with the elements of another class left out; the stored list itself
   * when all elements fit. A value that is not a list gives the default.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getAttributeList(@NotNull @NonNls String key, @Nullable Class<T> valueClass, @Nullable List<T> defaultValue) {
    final Object value = get(key);
    if (!(value instanceof List)) return defaultValue;
    final List<Object> list = (List<Object>)value;
    if (valueClass == null) return (List<T>)list;
    for (Object o : list) {
      if (!valueClass.isInstance(o)) {
        final List<T> result = new ArrayList<>(list.size());
        for (Object each : list) {
          final T t = checked(each, valueClass);
          if (t != null) result.add(t);
        }
        return result;
      }
    }
    return (List<T>)list;
  }

  @NotNull
  public <T> List<T> getAttributeList(@NotNull @NonNls String key, @NotNull Class<T> valueClass) {
    return getAttributeList(key, valueClass, Collections.emptyList());
  }

  /**
   * All values of the given class, in the map's order.
   */
  @NotNull
  public <T> List<T> getObjects(@NotNull Class<T> valueClass) {
    final List<T> result = new ArrayList<>();
    for (Object value : values()) {
      if (valueClass.isInstance(value)) {
        result.add(valueClass.cast(value));
      }
    }
    return result;
  }

  /**
   * The value cast to the class, or null when it is null or of another class (a null class accepts
   * anything).
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T> T checked(@Nullable Object value, @Nullable Class<T> valueClass) {
    if (value == null) return null;
    if (valueClass == null) return (T)value;
    return valueClass.isInstance(value) ? valueClass.cast(value) : null;
  }

  @NotNull
  public static <T> T notNull(@NotNull @NonNls String key, @Nullable T value) {
    if (value == null) {
      throw new InvalidSpecException("Required attribute is missing: " + key);
    }
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
