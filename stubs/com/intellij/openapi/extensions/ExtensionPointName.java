// Stand-in for the host platform's ExtensionPointName: the extensions the plug-in descriptor registers
// under one name, created on first use.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class ExtensionPointName<T> extends BaseExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  /** The point itself, to add extensions at run time. */
  public ExtensionPoint<T> getPoint() {
    ExtensionPointName<T> name = this;
    return new ExtensionPoint<>() {
      @Override
      public void registerExtension(T extension) {
        ExtensionsAreaImpl.of(ApplicationManager.getApplication()).registerInstance(myName, extension);
      }

      @Override
      public List<T> getExtensionList() {
        return name.getExtensionList();
      }

      @Override
      public T[] getExtensions() {
        return name.getExtensions();
      }
    };
  }

  public String getName() {
    return myName;
  }

  public List<T> getExtensionList() {
    return ExtensionsAreaImpl.of(ApplicationManager.getApplication()).getExtensions(myName, null);
  }

  public List<T> getExtensionList(Object componentManager) {
    return ExtensionsAreaImpl.of(ApplicationManager.getApplication()).getExtensions(myName, componentManager);
  }

  public T[] getExtensions() {
    return ExtensionsAreaImpl.of(ApplicationManager.getApplication()).getExtensionArray(myName);
  }

  /** The extensions of [componentManager]'s area (a project's, say). */
  @SuppressWarnings("unchecked")
  public T[] getExtensions(Object componentManager) {
    return ExtensionsAreaImpl.of(ApplicationManager.getApplication()).getExtensionArray(myName, componentManager);
  }

  /**
   * Creates every extension just to count them, whereas the platform answers from its
   * registrations without instantiating any.
   */
  public boolean hasAnyExtensions() {
    return !getExtensionList().isEmpty();
  }

  /**
   * Here and in findFirstSafe, every Throwable is logged and the loop goes on,
   * ProcessCanceledException included, whereas the platform rethrows that one.
   */
  public void forEachExtensionSafe(Consumer<? super T> consumer) {
    for (T extension : getExtensionList()) {
      try {
        consumer.accept(extension);
      }
      catch (Throwable e) {
        Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
  }

  public T findFirstSafe(Predicate<? super T> predicate) {
    for (T extension : getExtensionList()) {
      try {
        if (predicate.test(extension)) return extension;
      }
      catch (Throwable e) {
        Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
    return null;
  }

  public <V extends T> V findExtension(Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return instanceOf.cast(extension);
    }
    return null;
  }

  @Override
  public String toString() {
    return myName;
  }
}
