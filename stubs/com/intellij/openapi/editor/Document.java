// Stand-in for the host platform's Document: an editable text with line bookkeeping and change listeners.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/**
 * Declares the document's text reading and editing calls, offset-to-line mapping, listeners and
 * range markers; ResetUndoHistoryToken compares getModificationStamp values to tell whether the
 * text changed since its mark.
 */
public interface Document extends UserDataHolder {
  String getText();

  String getText(TextRange range);

  CharSequence getCharsSequence();

  CharSequence getImmutableCharSequence();

  int getTextLength();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void insertString(int offset, CharSequence s);

  void deleteString(int startOffset, int endOffset);

  void replaceString(int startOffset, int endOffset, CharSequence s);

  void setText(CharSequence text);

  boolean isWritable();

  void setReadOnly(boolean isReadOnly);

  long getModificationStamp();

  void addDocumentListener(DocumentListener listener);

  void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

  void removeDocumentListener(DocumentListener listener);

  void startGuardedBlockChecking();

  void stopGuardedBlockChecking();

  RangeMarker createRangeMarker(int startOffset, int endOffset);

  /** Whether a bulk update runs; a plain document has none. */
  default boolean isInBulkUpdate() {
    return false;
  }
}
