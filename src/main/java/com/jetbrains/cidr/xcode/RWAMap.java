/*
 * Wraps a map so reads call checkRead and changes call checkWrite before they reach it. entrySet
 * returns a live view whose iterator steps, entries and removals call the checker again. Because
 * AbstractMap's derived methods, such as keySet and containsValue, go through entrySet, they stay
 * checked too.
 */
package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose reads and writes are checked by an {@link RWASupport.Checker}. Entries keep insertion
 * order when the map is created without a backing map.
 */
public class RWAMap<K, V> extends AbstractMap<K, V> {
  private final Map<K, V> myMap;
  private final RWASupport.Checker myChecker;

  public RWAMap(@NotNull RWASupport.Checker checker) {
    this(new LinkedHashMap<>(), checker);
  }

  /**
   * The given map is used as is; writes made to it outside this wrapper are not checked.
   */
  public RWAMap(@NotNull Map<K, V> map, @NotNull RWASupport.Checker checker) {
    myMap = map;
    myChecker = checker;
  }

  @Override
  public int size() {
    myChecker.checkRead();
    return myMap.size();
  }

  @Override
  public boolean containsKey(Object key) {
    myChecker.checkRead();
    return myMap.containsKey(key);
  }

  @Override
  public V get(Object key) {
    myChecker.checkRead();
    return myMap.get(key);
  }

  @Override
  public V put(K key, V value) {
    myChecker.checkWrite();
    return myMap.put(key, value);
  }

  @Override
  public V remove(Object key) {
    myChecker.checkWrite();
    return myMap.remove(key);
  }

  @Override
  public void clear() {
    myChecker.checkWrite();
    myMap.clear();
  }

  @NotNull
  @Override
  public Set<Entry<K, V>> entrySet() {
    myChecker.checkRead();
    // The view holds no copy: each iterator walks the backing map's current entries.
    return new AbstractSet<>() {
      @Override
      public Iterator<Entry<K, V>> iterator() {
        final Iterator<Entry<K, V>> it = myMap.entrySet().iterator();
        return new Iterator<>() {
          @Override
          public boolean hasNext() {
            // Checks run on every step, not only when the view is made, so an iteration spread
            // over time is checked each time.
            myChecker.checkRead();
            return it.hasNext();
          }

          @Override
          public Entry<K, V> next() {
            myChecker.checkRead();
            final Entry<K, V> entry = it.next();
            // Entries are wrapped so that setValue, which writes through to the backing map, is
            // checked as a write.
            return new Entry<>() {
              @Override
              public K getKey() {
                return entry.getKey();
              }

              @Override
              public V getValue() {
                return entry.getValue();
              }

              @Override
              public V setValue(V value) {
                myChecker.checkWrite();
                return entry.setValue(value);
              }

              @Override
              public boolean equals(Object o) {
                return entry.equals(o);
              }

              @Override
              public int hashCode() {
                return entry.hashCode();
              }
            };
          }

          @Override
          public void remove() {
            myChecker.checkWrite();
            it.remove();
          }
        };
      }

      @Override
      public int size() {
        // Delegates to the outer size, so counting the view is also checked as a read.
        return RWAMap.this.size();
      }
    };
  }

  @NotNull
  @Override
  public Collection<V> values() {
    myChecker.checkRead();
    // AbstractMap's values view iterates entrySet, so each step is checked again.
    return super.values();
  }
}
