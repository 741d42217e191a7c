// Stand-in for the host platform's PasteAction: the data key a caller puts the content to paste under.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.util.Producer;
import java.awt.datatransfer.Transferable;

public final class PasteAction {
  private PasteAction() {
  }

  public static final DataKey<Producer<Transferable>> TRANSFERABLE_PROVIDER = DataKey.create("PasteTransferableProvider");
}
