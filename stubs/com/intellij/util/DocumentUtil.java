// Stand-in for the host platform's DocumentUtil: runs a batch of changes to a document in bulk mode.
package com.intellij.util;

import com.intellij.openapi.editor.Document;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  /** Runs [task]; the document is in bulk mode meanwhile (this host's documents have no costly per-change work to hold back). */
  public static void executeInBulk(Document document, Runnable task) {
    task.run();
  }
}
