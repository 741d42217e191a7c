// Stand-in for the host platform's ComponentManager: a container of services, a message bus and user data.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
  <T> T getService(Class<T> serviceClass);

  /** The service registered for [interfaceClass], as older code asks for components. */
  default <T> T getComponent(Class<T> interfaceClass) {
    return getService(interfaceClass);
  }

  <T> T getServiceIfCreated(Class<T> serviceClass);

  MessageBus getMessageBus();

  boolean isDisposed();
}
