// Stand-in for the host platform's Application: the application-level container and its threads.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeLater(Runnable runnable, ModalityState state);

  void invokeAndWait(Runnable runnable);

  void invokeAndWait(Runnable runnable, ModalityState state);

  boolean isDispatchThread();

  void assertIsDispatchThread();

  void assertIsNonDispatchThread();

  void assertReadAccessAllowed();

  void assertWriteAccessAllowed();

  boolean isReadAccessAllowed();

  /** Whether a write action waits for the lock. */
  default boolean isWriteActionPending() {
    return false;
  }

  boolean isWriteAccessAllowed();

  void runReadAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  void runWriteAction(Runnable action);

  /** Runs [computation] where it may read and may take the write lock; on the UI thread here that is just running it. */
  default <T, E extends Throwable> T runWriteIntentReadAction(com.intellij.openapi.util.ThrowableComputable<T, E> computation) throws E {
    return computation.compute();
  }

  <T> T runWriteAction(Computable<T> computation);

  Future<?> executeOnPooledThread(Runnable action);

  <T> Future<T> executeOnPooledThread(Callable<T> action);

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  boolean isCommandLine();

  boolean isInternal();

  boolean isEAP();

  void saveAll();

  void exit();

  void addApplicationListener(ApplicationListener listener, Disposable parent);

  ModalityState getDefaultModalityState();

  /** Closes the application to start it again (with the exit already confirmed). */
  default void restart() {
    if (this instanceof com.intellij.openapi.application.ex.ApplicationEx ex) ex.restart(true);
  }

  /** The application's extension points, by name. */
  default com.intellij.openapi.extensions.ExtensionsArea getExtensionArea() {
    return new com.intellij.openapi.extensions.ExtensionsArea() {
      @Override
      public <T> com.intellij.openapi.extensions.ExtensionPoint<T> getExtensionPoint(String name) {
        return com.intellij.openapi.extensions.ExtensionPointName.<T>create(name).getPoint();
      }
    };
  }

  /** Loads [className] with the class loader of [pluginDescriptor]'s plug-in (the application's own when it has none). */
  @SuppressWarnings("unchecked")
  default <T> Class<T> loadClass(String className, com.intellij.openapi.extensions.PluginDescriptor pluginDescriptor) throws ClassNotFoundException {
    ClassLoader loader = pluginDescriptor.getPluginClassLoader();
    return (Class<T>)Class.forName(className, true, loader != null ? loader : Application.class.getClassLoader());
  }
}
