// Stand-in for the host platform's SmartList.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList here; the platform's extends AbstractList.
 */
public class SmartList<E> extends ArrayList<E> {
  public SmartList() {
    super(1);
  }

  public SmartList(E element) {
    super(1);
    add(element);
  }

  public SmartList(Collection<? extends E> elements) {
    super(elements);
  }

  @SafeVarargs
  public SmartList(E... elements) {
    super(elements.length);
    for (E e : elements) add(e);
  }
}
