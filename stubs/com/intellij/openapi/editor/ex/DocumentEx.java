// Stand-in for the host platform's DocumentEx: a document that can be in a bulk update.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
  boolean isInBulkUpdate();
}
