// Stand-in for the host platform's DocumentImpl: the text in memory, its lines, listeners told in priority order, range markers.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener;
import com.intellij.openapi.editor.impl.event.DocumentEventImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl extends UserDataHolderBase implements com.intellij.openapi.editor.ex.DocumentEx {
  private String myText;
  private boolean myReadOnly;
  private long myModificationStamp;
  private int myGuardedBlockChecking;
  private boolean myChanging;
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<RangeMarkerImpl> myMarkers = new CopyOnWriteArrayList<>();

  public DocumentImpl(CharSequence text) {
    myText = text.toString();
  }

  /** A document of [text]; this stand-in keeps any text as it is, so the flags change nothing. */
  public DocumentImpl(CharSequence text, boolean acceptSlashR, boolean forUseInNonAWTThread) {
    this(text);
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public String getText(TextRange range) {
    return range.substring(myText);
  }

  @Override
  public CharSequence getCharsSequence() {
    return myText;
  }

  @Override
  public CharSequence getImmutableCharSequence() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public int getLineCount() {
    int count = 1;
    for (int i = 0; i < myText.length(); i++) if (myText.charAt(i) == '\n') count++;
    return count;
  }

  @Override
  public int getLineNumber(int offset) {
    checkOffset(offset);
    int line = 0;
    for (int i = 0; i < offset; i++) if (myText.charAt(i) == '\n') line++;
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    if (line < 0 || line >= getLineCount()) throw new IndexOutOfBoundsException("Wrong line: " + line);
    int offset = 0;
    for (int l = 0; l < line; l++) offset = myText.indexOf('\n', offset) + 1;
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    int start = getLineStartOffset(line);
    int end = myText.indexOf('\n', start);
    return end < 0 ? myText.length() : end;
  }

  @Override
  public void insertString(int offset, CharSequence s) {
    replaceString(offset, offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  /**
   * Replaces [startOffset, endOffset) by [s]. The event tells the part that really changed: the ends
   * the old and the new text share are cut off, and the event keeps the range as it was asked for.
   */
  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    // No write action is asked for here; the host platform refuses a change of a document made
    // outside a write action.
    checkOffset(startOffset);
    checkOffset(endOffset);
    if (startOffset > endOffset) throw new IllegalArgumentException("start > end: " + startOffset + " > " + endOffset);
    if (myReadOnly) throw new IllegalStateException("Document is read-only");
    if (myChanging) throw new IllegalStateException("Document is modified from a listener of its own change");
    String oldText = myText.substring(startOffset, endOffset);
    String newText = s.toString();
    int prefix = 0;
    while (prefix < oldText.length() && prefix < newText.length() && oldText.charAt(prefix) == newText.charAt(prefix)) prefix++;
    int suffix = 0;
    while (suffix < oldText.length() - prefix && suffix < newText.length() - prefix &&
           oldText.charAt(oldText.length() - 1 - suffix) == newText.charAt(newText.length() - 1 - suffix)) suffix++;
    if (prefix == oldText.length() && prefix == newText.length()) return;
    String oldPart = oldText.substring(prefix, oldText.length() - suffix);
    String newPart = newText.substring(prefix, newText.length() - suffix);
    DocumentEventImpl event = new DocumentEventImpl(this, startOffset + prefix, oldPart, newPart, myModificationStamp,
                                                    startOffset, endOffset - startOffset);
    List<DocumentListener> listeners = sortedListeners();
    myChanging = true;
    try {
      for (DocumentListener l : listeners) l.beforeDocumentChange(event);
    }
    finally {
      myChanging = false;
    }
    int offset = event.getOffset();
    myText = myText.substring(0, offset) + newPart + myText.substring(offset + oldPart.length());
    myModificationStamp++;
    for (RangeMarkerImpl marker : myMarkers) marker.documentChanged(offset, oldPart.length(), newPart.length());
    // myChanging is already off at this point, so a listener may change the document again from
    // documentChanged; the host platform refuses such a nested change in both the before and the
    // after calls.
    for (DocumentListener l : listeners) l.documentChanged(event);
  }

  @Override
  public void setText(CharSequence text) {
    replaceString(0, myText.length(), text);
  }

  @Override
  public boolean isWritable() {
    return !myReadOnly;
  }

  @Override
  public void setReadOnly(boolean isReadOnly) {
    myReadOnly = isReadOnly;
  }

  @Override
  public long getModificationStamp() {
    return myModificationStamp;
  }

  @Override
  public void addDocumentListener(DocumentListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public void removeDocumentListener(DocumentListener listener) {
    myListeners.remove(listener);
  }

  /**
   * The count is only kept: no change is ever refused for a guarded block here, unlike the host
   * platform, which checks guarded blocks while the count is above zero.
   */
  @Override
  public void startGuardedBlockChecking() {
    myGuardedBlockChecking++;
  }

  @Override
  public void stopGuardedBlockChecking() {
    if (myGuardedBlockChecking == 0) throw new IllegalStateException("Unpaired stopGuardedBlockChecking");
    myGuardedBlockChecking--;
  }

  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    RangeMarkerImpl marker = new RangeMarkerImpl(startOffset, endOffset);
    myMarkers.add(marker);
    return marker;
  }

  private List<DocumentListener> sortedListeners() {
    List<DocumentListener> res = new ArrayList<>(myListeners);
    res.sort(Comparator.comparingInt(l -> l instanceof PrioritizedDocumentListener p ? p.getPriority() : Integer.MAX_VALUE));
    return res;
  }

  private void checkOffset(int offset) {
    if (offset < 0 || offset > myText.length()) throw new IndexOutOfBoundsException("Wrong offset: " + offset + ", length " + myText.length());
  }

  @Override
  public String toString() {
    return "DocumentImpl[" + (myText.length() > 40 ? myText.substring(0, 40) + "..." : myText) + "]";
  }

  private final class RangeMarkerImpl implements RangeMarker {
    private int myStart;
    private int myEnd;
    private boolean myValid = true;
    private boolean myGreedyToRight;

    RangeMarkerImpl(int start, int end) {
      myStart = start;
      myEnd = end;
    }

    void documentChanged(int offset, int oldLength, int newLength) {
      if (!myValid) return;
      int delta = newLength - oldLength;
      if (myGreedyToRight && oldLength == 0 && offset == myEnd) {
        myEnd += delta;
        return;
      }
      if (offset + oldLength <= myStart) {
        myStart += delta;
        myEnd += delta;
        return;
      }
      if (offset >= myEnd) return;
      if (offset >= myStart && offset + oldLength <= myEnd) {
        myEnd += delta;
        return;
      }
      // Any change that crosses an edge of the marker ends it here; in the host platform a marker
      // that keeps part of its text is cut back to that part and stays valid.
      myValid = false;
    }

    @Override
    public Document getDocument() {
      return DocumentImpl.this;
    }

    @Override
    public int getStartOffset() {
      return myStart;
    }

    @Override
    public int getEndOffset() {
      return myEnd;
    }

    @Override
    public boolean isValid() {
      return myValid;
    }

    @Override
    public void dispose() {
      myValid = false;
      myMarkers.remove(this);
    }

    @Override
    public boolean isGreedyToRight() {
      return myGreedyToRight;
    }

    @Override
    public void setGreedyToRight(boolean greedy) {
      myGreedyToRight = greedy;
    }
  }

  /** This document has no bulk mode: every change is told to the listeners one by one. */
  @Override
  public boolean isInBulkUpdate() {
    return false;
  }
}
