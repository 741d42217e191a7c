// Stand-in for the host platform's DocumentEventImpl: a change with the range it was asked for before common ends were trimmed.
package com.intellij.openapi.editor.impl.event;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;

public class DocumentEventImpl extends DocumentEvent {
  private final int myOffset;
  private final CharSequence myOldString;
  private final CharSequence myNewString;
  private final long myOldTimeStamp;
  private final int myInitialStartOffset;
  private final int myInitialOldLength;

  public DocumentEventImpl(Document document, int offset, CharSequence oldString, CharSequence newString, long oldTimeStamp,
                           int initialStartOffset, int initialOldLength) {
    super(document);
    myOffset = offset;
    myOldString = oldString;
    myNewString = newString;
    myOldTimeStamp = oldTimeStamp;
    myInitialStartOffset = initialStartOffset;
    myInitialOldLength = initialOldLength;
  }

  @Override
  public int getOffset() {
    return myOffset;
  }

  @Override
  public int getOldLength() {
    return myOldString.length();
  }

  @Override
  public int getNewLength() {
    return myNewString.length();
  }

  @Override
  public CharSequence getOldFragment() {
    return myOldString;
  }

  @Override
  public CharSequence getNewFragment() {
    return myNewString;
  }

  @Override
  public long getOldTimeStamp() {
    return myOldTimeStamp;
  }

  /** Where the replaced range started as asked, before a common prefix of old and new text was cut off. */
  public int getInitialStartOffset() {
    return myInitialStartOffset;
  }

  /** The length of the replaced range as asked, before common ends were cut off. */
  public int getInitialOldLength() {
    return myInitialOldLength;
  }

  @Override
  public String toString() {
    return "DocumentEventImpl[" + myOffset + ": '" + myOldString + "' -> '" + myNewString + "']";
  }
}
