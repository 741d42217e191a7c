// Stand-in for the host platform's CaretModel: the carets of an editor, the primary one first.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretListener;
import java.util.List;
import java.util.function.Consumer;

public interface CaretModel {
  Caret getPrimaryCaret();

  Caret getCurrentCaret();

  List<Caret> getAllCarets();

  int getCaretCount();

  Caret addCaret(int offset);

  /** Adds a caret at the offset of [pos]; null when one is there already. */
  Caret addCaret(VisualPosition pos);

  void removeSecondaryCarets();

  void runForEachCaret(Consumer<Caret> action);

  void addCaretListener(CaretListener listener);

  void removeCaretListener(CaretListener listener);

  default void addCaretListener(CaretListener listener, com.intellij.openapi.Disposable parentDisposable) {
    addCaretListener(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> removeCaretListener(listener));
  }

  default int getOffset() {
    return getCurrentCaret().getOffset();
  }

  default void moveToOffset(int offset) {
    getCurrentCaret().moveToOffset(offset);
  }

  default LogicalPosition getLogicalPosition() {
    return getCurrentCaret().getLogicalPosition();
  }
}
