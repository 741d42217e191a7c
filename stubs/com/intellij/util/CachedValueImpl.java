// Stand-in for the host platform's CachedValueImpl: the value is computed again once a dependency
// (a ModificationTracker, or a collection or array of them) changed its count.
package com.intellij.util;

import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Computes the provider's value and reuses it until a ModificationTracker among the result's
 * dependencies, including those inside collections and arrays, changes its count. Any other kind
 * of dependency is dropped here, whereas the platform also tracks such things as PSI elements,
 * documents and files.
 */
public class CachedValueImpl<T> implements CachedValue<T> {
  private final CachedValueProvider<T> myProvider;
  private volatile Snapshot<T> mySnapshot;

  public CachedValueImpl(CachedValueProvider<T> provider) {
    myProvider = provider;
  }

  private static final class Snapshot<T> {
    final T value;
    final List<ModificationTracker> trackers;
    final long[] counts;

    Snapshot(T value, List<ModificationTracker> trackers) {
      this.value = value;
      this.trackers = trackers;
      counts = new long[trackers.size()];
      for (int i = 0; i < counts.length; i++) counts[i] = trackers.get(i).getModificationCount();
    }

    boolean isUpToDate() {
      for (int i = 0; i < counts.length; i++) {
        if (trackers.get(i).getModificationCount() != counts[i]) return false;
      }
      return true;
    }
  }

  @Override
  public T getValue() {
    final Snapshot<T> snapshot = mySnapshot;
    if (snapshot != null && snapshot.isUpToDate()) return snapshot.value;
    final CachedValueProvider.Result<T> result = myProvider.compute();
    if (result == null) return null;
    final List<ModificationTracker> trackers = new ArrayList<>();
    collect(result.getDependencyItems(), trackers);
    mySnapshot = new Snapshot<>(result.getValue(), trackers);
    return result.getValue();
  }

  private static void collect(Object dependency, List<ModificationTracker> into) {
    if (dependency instanceof ModificationTracker) {
      into.add((ModificationTracker)dependency);
    }
    else if (dependency instanceof Collection) {
      for (Object o : (Collection<?>)dependency) collect(o, into);
    }
    else if (dependency instanceof Object[]) {
      for (Object o : Arrays.asList((Object[])dependency)) collect(o, into);
    }
  }

  @Override
  public boolean hasUpToDateValue() {
    final Snapshot<T> snapshot = mySnapshot;
    return snapshot != null && snapshot.isUpToDate();
  }
}
