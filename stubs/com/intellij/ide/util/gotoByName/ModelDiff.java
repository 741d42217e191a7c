// Stand-in for the host platform's ModelDiff: the commands that turn a list model's old elements into new ones.
package com.intellij.ide.util.gotoByName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class ModelDiff {
  public interface Model<T> {
    void addToModel(int idx, T element);

    void addAllToModel(int index, List<? extends T> elements);

    /** Removes the elements from [start] to [end], both included. */
    void removeRangeFromModel(int start, int end);
  }

  public interface Cmd {
    void apply();

    /** Where the element at [row] before this command is after it; -1 when the command removes it. */
    int translateSelection(int row);
  }

  /**
   * The commands, in the order to apply them, that keep the elements both lists start and end with and replace those
   * between; null when the lists are equal.
   */
  public static List<Cmd> createDiffCmds(Model<Object> model, Object[] oldElements, Object[] newElements) {
    if (Arrays.equals(oldElements, newElements)) return null;
    int prefix = 0;
    while (prefix < oldElements.length && prefix < newElements.length && Objects.equals(oldElements[prefix], newElements[prefix])) prefix++;
    int suffix = 0;
    while (suffix < oldElements.length - prefix && suffix < newElements.length - prefix &&
           Objects.equals(oldElements[oldElements.length - 1 - suffix], newElements[newElements.length - 1 - suffix])) {
      suffix++;
    }
    int start = prefix;
    int removedEnd = oldElements.length - suffix;
    List<Object> inserted = Arrays.asList(newElements).subList(prefix, newElements.length - suffix);
    List<Cmd> cmds = new ArrayList<>();
    if (removedEnd > start) {
      int count = removedEnd - start;
      cmds.add(new Cmd() {
        @Override
        public void apply() {
          model.removeRangeFromModel(start, removedEnd - 1);
        }

        @Override
        public int translateSelection(int row) {
          if (row < start) return row;
          if (row < removedEnd) return -1;
          return row - count;
        }
      });
    }
    if (!inserted.isEmpty()) {
      List<Object> copy = new ArrayList<>(inserted);
      cmds.add(new Cmd() {
        @Override
        public void apply() {
          model.addAllToModel(start, copy);
        }

        @Override
        public int translateSelection(int row) {
          return row < start ? row : row + copy.size();
        }
      });
    }
    return cmds;
  }
}
