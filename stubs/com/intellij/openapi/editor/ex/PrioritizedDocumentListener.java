// Stand-in for the host platform's PrioritizedDocumentListener: listeners with a lower priority are told first.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.event.DocumentListener;

public interface PrioritizedDocumentListener extends DocumentListener {
  int getPriority();
}
