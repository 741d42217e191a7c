// Stand-in for the host platform's MostlySingularMultiMap.
package com.intellij.util.containers;

import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MostlySingularMultiMap<K, V> {
  private final Map<K, List<V>> myMap = new LinkedHashMap<>();

  public void add(K key, V value) {
    myMap.computeIfAbsent(key, k -> new ArrayList<>(1)).add(value);
  }

  public boolean remove(K key, V value) {
    final List<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }

  public boolean removeAllValues(K key) {
    return myMap.remove(key) != null;
  }

  public Iterable<V> get(K key) {
    final List<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public boolean processForKey(K key, Processor<? super V> p) {
    for (V v : get(key)) {
      if (!p.process(v)) return false;
    }
    return true;
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public int valuesForKey(K key) {
    final List<V> values = myMap.get(key);
    return values == null ? 0 : values.size();
  }

  public Set<K> keySet() {
    return myMap.keySet();
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public void clear() {
    myMap.clear();
  }
}
