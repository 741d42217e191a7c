/*
 * Wraps a set so contains, size and creating an iterator call checkRead, while add, remove and
 * iterator removal call checkWrite, each before delegating.
 */
package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set whose reads and writes are checked by an {@link RWASupport.Checker}.
 */
public class RWASet<E> extends AbstractSet<E> {
  private final Set<E> mySet;
  private final RWASupport.Checker myChecker;

  /**
   * The set is wrapped, not copied; direct changes to it bypass the checker.
   */
  public RWASet(@NotNull Set<E> set, @NotNull RWASupport.Checker checker) {
    mySet = set;
    myChecker = checker;
  }

  @Override
  public boolean contains(Object o) {
    myChecker.checkRead();
    return mySet.contains(o);
  }

  @Override
  public boolean add(E e) {
    myChecker.checkWrite();
    return mySet.add(e);
  }

  @Override
  public boolean remove(Object o) {
    myChecker.checkWrite();
    return mySet.remove(o);
  }

  @NotNull
  @Override
  public Iterator<E> iterator() {
    myChecker.checkRead();
    final Iterator<E> it = mySet.iterator();
    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        // Once the iterator exists, hasNext and next run without further checks.
        return it.hasNext();
      }

      @Override
      public E next() {
        return it.next();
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
    myChecker.checkRead();
    return mySet.size();
  }
}
