// Stand-in for the host platform's Disposer: a tree of disposables, children disposed before parents.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> ourParents = new IdentityHashMap<>();
  private static final Set<Disposable> ourDisposed = Collections.newSetFromMap(new WeakHashMap<>());

  private Disposer() {
  }

  /**
   * This stub lets a disposable be registered under itself, unlike the platform, which throws for
   * that.
   */
  public static synchronized void register(Disposable parent, Disposable child) {
    if (ourDisposed.contains(parent)) throw new IllegalStateException("Parent is already disposed: " + parent);
    Disposable old = ourParents.remove(child);
    if (old != null) ourChildren.get(old).remove(child);
    ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    ourParents.put(child, parent);
  }

  public static Disposable newDisposable() {
    return newDisposable("newDisposable");
  }

  public static Disposable newDisposable(String debugName) {
    return new Disposable() {
      @Override
      public void dispose() {
      }

      @Override
      public String toString() {
        return debugName;
      }
    };
  }

  public static Disposable newDisposable(Disposable parent, String debugName) {
    Disposable result = newDisposable(debugName);
    register(parent, result);
    return result;
  }

  public static CheckedDisposable newCheckedDisposable() {
    return newCheckedDisposable("newCheckedDisposable");
  }

  public static CheckedDisposable newCheckedDisposable(String debugName) {
    return new CheckedDisposable() {
      @Override
      public boolean isDisposed() {
        return Disposer.isDisposed(this);
      }

      @Override
      public void dispose() {
      }

      @Override
      public String toString() {
        return debugName;
      }
    };
  }

  public static CheckedDisposable newCheckedDisposable(Disposable parent) {
    CheckedDisposable result = newCheckedDisposable();
    register(parent, result);
    return result;
  }

  public static synchronized boolean isDisposed(Disposable disposable) {
    return ourDisposed.contains(disposable);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!ourDisposed.add(disposable)) return;
      List<Disposable> list = ourChildren.remove(disposable);
      children = list == null ? List.of() : new ArrayList<>(list);
    }
    if (disposable instanceof Disposable.Parent) ((Disposable.Parent)disposable).beforeTreeDispose();
    for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
    synchronized (Disposer.class) {
      Disposable parent = ourParents.remove(disposable);
      if (parent != null && ourChildren.containsKey(parent)) ourChildren.get(parent).remove(disposable);
    }
    try {
      disposable.dispose();
    }
    catch (Throwable e) {
      Logger.getInstance(Disposer.class).error(e);
    }
  }
}
