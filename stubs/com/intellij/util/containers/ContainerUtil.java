// Stand-in for the host platform's ContainerUtil: collection factories.
package com.intellij.util.containers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ContainerUtil {
  public static <T> List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  private ContainerUtil() {
  }

  public static <T> boolean addIfNotNull(Collection<? super T> result, T element) {
    return element != null && result.add(element);
  }

  @SafeVarargs
  public static <T> void addAllNotNull(Collection<? super T> result, T... elements) {
    for (T e : elements) addIfNotNull(result, e);
  }

  public static <T> void addAllNotNull(Collection<? super T> result, Collection<? extends T> elements) {
    if (elements != null) for (T e : elements) addIfNotNull(result, e);
  }

  @SafeVarargs
  public static <T, C extends Collection<? super T>> C addAll(C result, T... elements) {
    Collections.addAll(result, elements);
    return result;
  }

  public static <T, C extends Collection<? super T>> C addAll(C result, Iterable<? extends T> elements) {
    for (T e : elements) result.add(e);
    return result;
  }

  public static <T> T getFirstItem(Collection<? extends T> items) {
    return getFirstItem(items, null);
  }

  public static <T> T getFirstItem(Collection<? extends T> items, T defaultItem) {
    return items == null || items.isEmpty() ? defaultItem : items.iterator().next();
  }

  public static <T> T getFirstItem(List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  public static <T> T getLastItem(List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(items.size() - 1);
  }

  public static <T, V> List<V> map(Collection<? extends T> items, Function<? super T, ? extends V> mapping) {
    final List<V> result = new ArrayList<>(items.size());
    for (T t : items) result.add(mapping.fun(t));
    return result;
  }

  public static <T, V> List<V> map(T[] items, Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(items), mapping);
  }

  public static <T, V> List<V> mapNotNull(Collection<? extends T> items, Function<? super T, ? extends V> mapping) {
    final List<V> result = new ArrayList<>(items.size());
    for (T t : items) addIfNotNull(result, mapping.fun(t));
    return result;
  }

  public static <T, V> List<V> flatMap(Iterable<? extends T> items, Function<? super T, ? extends Collection<? extends V>> mapping) {
    final List<V> result = new ArrayList<>();
    for (T t : items) result.addAll(mapping.fun(t));
    return result;
  }

  public static <T> List<T> flatten(Collection<? extends Collection<? extends T>> collections) {
    final List<T> result = new ArrayList<>();
    for (Collection<? extends T> c : collections) result.addAll(c);
    return result;
  }

  public static <T> T find(Iterable<? extends T> items, Condition<? super T> condition) {
    for (T t : items) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  public static <T> T find(T[] items, Condition<? super T> condition) {
    return find(Arrays.asList(items), condition);
  }

  public static <T> T findLast(List<? extends T> items, Condition<? super T> condition) {
    for (int i = items.size() - 1; i >= 0; i--) {
      if (condition.value(items.get(i))) return items.get(i);
    }
    return null;
  }

  public static <T, U extends T> U findInstance(Iterable<? extends T> items, Class<? extends U> cls) {
    for (T t : items) {
      if (cls.isInstance(t)) return cls.cast(t);
    }
    return null;
  }

  public static <T> List<T> filter(Collection<? extends T> items, Condition<? super T> condition) {
    final List<T> result = new ArrayList<>();
    for (T t : items) {
      if (condition.value(t)) result.add(t);
    }
    return result;
  }

  /**
   * Returns a new modifiable list copied from both; the platform's concat returns a read-only view
   * that follows later changes to the two lists.
   */
  public static <T> List<T> concat(List<? extends T> first, List<? extends T> second) {
    final List<T> result = new ArrayList<>(first.size() + second.size());
    result.addAll(first);
    result.addAll(second);
    return result;
  }

  @SafeVarargs
  public static <T> List<T> concat(List<? extends T>... lists) {
    final List<T> result = new ArrayList<>();
    for (List<? extends T> l : lists) result.addAll(l);
    return result;
  }

  public static <T extends Comparable<? super T>> void sort(List<T> list) {
    Collections.sort(list);
  }

  public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  public static <T> List<T> trimToSize(List<T> list) {
    if (list instanceof ArrayList) ((ArrayList<T>)list).trimToSize();
    return list;
  }

  public static <K, V> ConcurrentMap<K, V> newConcurrentMap() {
    return new ConcurrentHashMap<>();
  }

  /**
   * A concurrent map whose values the collector may take when memory runs short.
   */
  public static <K, V> ConcurrentMap<K, V> createConcurrentSoftValueMap() {
    return new SoftValueMap<>();
  }

  private static final class SoftValueMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
    private final ConcurrentHashMap<K, SoftReference<V>> myMap = new ConcurrentHashMap<>();

    @Override
    public V get(Object key) {
      final SoftReference<V> ref = myMap.get(key);
      return ref == null ? null : ref.get();
    }

    @Override
    public V put(K key, V value) {
      final SoftReference<V> old = myMap.put(key, new SoftReference<>(value));
      return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
      final SoftReference<V> old = myMap.remove(key);
      return old == null ? null : old.get();
    }

    @Override
    public V putIfAbsent(K key, V value) {
      final V old = get(key);
      if (old != null) return old;
      put(key, value);
      return null;
    }

    @Override
    public boolean remove(Object key, Object value) {
      return value != null && value.equals(get(key)) && remove(key) != null;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
      if (oldValue == null || !oldValue.equals(get(key))) return false;
      put(key, newValue);
      return true;
    }

    @Override
    public V replace(K key, V value) {
      return containsKey(key) ? put(key, value) : null;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
      final Map<K, V> copy = new java.util.LinkedHashMap<>();
      for (Iterator<Entry<K, SoftReference<V>>> it = myMap.entrySet().iterator(); it.hasNext(); ) {
        final Entry<K, SoftReference<V>> e = it.next();
        final V v = e.getValue().get();
        if (v != null) copy.put(e.getKey(), v);
      }
      return copy.entrySet();
    }
  }

  public static <T, V> java.util.Set<V> map2Set(Collection<? extends T> items, Function<? super T, ? extends V> mapping) {
    final java.util.Set<V> result = new java.util.LinkedHashSet<>();
    for (T t : items) result.add(mapping.fun(t));
    return result;
  }

  public static <T, V> java.util.Set<V> map2SetNotNull(Collection<? extends T> items, Function<? super T, ? extends V> mapping) {
    final java.util.Set<V> result = new java.util.LinkedHashSet<>();
    for (T t : items) addIfNotNull(result, mapping.fun(t));
    return result;
  }

  /** A new list: the elements, then the list's items. */
  @SafeVarargs
  public static <T> java.util.List<T> prepend(java.util.List<? extends T> list, T... elements) {
    java.util.List<T> result = new java.util.ArrayList<>(list.size() + elements.length);
    java.util.Collections.addAll(result, elements);
    result.addAll(list);
    return result;
  }

  /** A new read-only list of the items in the comparator's order. */
  public static <T> java.util.List<T> sorted(java.util.Collection<? extends T> items, java.util.Comparator<? super T> comparator) {
    java.util.List<T> result = new java.util.ArrayList<>(items);
    result.sort(comparator);
    return java.util.Collections.unmodifiableList(result);
  }
}
