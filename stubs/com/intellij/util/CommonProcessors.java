// Stand-in for the host platform's CommonProcessors.
package com.intellij.util;

public final class CommonProcessors {
  private CommonProcessors() {
  }

  public static class FindProcessor<T> implements Processor<T> {
    private T myValue;

    /**
     * Accepts every element by default here, whereas the platform's FindProcessor leaves accept
     * abstract.
     */
    protected boolean accept(T t) {
      return true;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) {
        myValue = t;
        return false;
      }
      return true;
    }

    public boolean isFound() {
      return myValue != null;
    }

    public T getFoundValue() {
      return myValue;
    }
  }

  public static class FindFirstProcessor<T> extends FindProcessor<T> {
  }
}
