/*
 * Wraps another list so every access calls the checker first: get and size count as reads, while
 * set, add and remove count as writes. AbstractList builds iteration, contains and the rest from
 * these methods, so those are checked as well.
 */
package com.jetbrains.cidr.xcode;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;
import java.util.List;

/**
 * A list whose reads and writes are checked by an {@link RWASupport.Checker}.
 */
public class RWAList<E> extends AbstractList<E> {
  private final List<E> myList;
  private final RWASupport.Checker myChecker;

  /**
   * The list is wrapped, not copied; changes made to it directly skip the checker.
   */
  public RWAList(@NotNull List<E> list, @NotNull RWASupport.Checker checker) {
    myList = list;
    myChecker = checker;
  }

  @Override
  public E get(int index) {
    myChecker.checkRead();
    return myList.get(index);
  }

  @Override
  public int size() {
    myChecker.checkRead();
    return myList.size();
  }

  @Override
  public E set(int index, E element) {
    myChecker.checkWrite();
    return myList.set(index, element);
  }

  @Override
  public void add(int index, E element) {
    myChecker.checkWrite();
    myList.add(index, element);
  }

  @Override
  public E remove(int index) {
    myChecker.checkWrite();
    return myList.remove(index);
  }
}
