// Stand-in for the host platform's ItemRemovable: a table model whose rows can be removed by index.
package com.intellij.util.ui;

public interface ItemRemovable {
  void removeRow(int index);
}
