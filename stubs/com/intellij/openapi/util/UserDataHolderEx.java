// Stand-in for the host platform's UserDataHolderEx: user data with atomic updates.
package com.intellij.openapi.util;

public interface UserDataHolderEx extends UserDataHolder {
  <T> T putUserDataIfAbsent(Key<T> key, T value);

  <T> boolean replace(Key<T> key, T oldValue, T newValue);
}
