// Stand-in for the host platform's MultiMap.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap;

  /**
   * Backed by a LinkedHashMap, so keys keep insertion order; the platform's no-argument MultiMap
   * uses a HashMap, and createLinked is what keeps order there.
   */
  public MultiMap() {
    this(new LinkedHashMap<>());
  }

  public MultiMap(Map<K, Collection<V>> map) {
    myMap = map;
  }

  public static <K, V> MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  public static <K, V> MultiMap<K, V> createLinked() {
    return new MultiMap<>();
  }

  protected Collection<V> createCollection() {
    return new ArrayList<>();
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  public void putValues(K key, Collection<? extends V> values) {
    myMap.computeIfAbsent(key, k -> createCollection()).addAll(values);
  }

  public Collection<V> get(K key) {
    final Collection<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public Collection<V> getModifiable(K key) {
    return myMap.computeIfAbsent(key, k -> createCollection());
  }

  public Set<K> keySet() {
    return myMap.keySet();
  }

  public Collection<V> values() {
    final Collection<V> result = new ArrayList<>();
    for (Collection<V> c : myMap.values()) result.addAll(c);
    return result;
  }

  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean remove(K key, V value) {
    final Collection<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public int size() {
    return myMap.size();
  }

  public void clear() {
    myMap.clear();
  }
}
