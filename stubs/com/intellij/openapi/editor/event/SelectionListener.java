// Stand-in for the host platform's SelectionListener: told when a selection changes.
package com.intellij.openapi.editor.event;

public interface SelectionListener {
  default void selectionChanged(SelectionEvent event) {
  }
}
