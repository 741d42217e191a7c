// Stand-in for the host platform's UserDataHolderBase: user data kept in a concurrent map.
package com.intellij.openapi.util;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolderEx {
  private final ConcurrentHashMap<Key<?>, Object> myData = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T)myData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) myData.remove(key);
    else myData.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T putUserDataIfAbsent(Key<T> key, T value) {
    Object old = myData.putIfAbsent(key, value);
    return old == null ? value : (T)old;
  }

  @Override
  public synchronized <T> boolean replace(Key<T> key, T oldValue, T newValue) {
    if (!Objects.equals(myData.get(key), oldValue)) return false;
    putUserData(key, newValue);
    return true;
  }
}
