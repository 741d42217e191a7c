// Stand-in for the host platform's PasteAction: the key under which a paste gets what to paste instead of the clipboard.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.util.Producer;

import java.awt.datatransfer.Transferable;

public final class PasteAction {
  public static final DataKey<Producer<Transferable>> TRANSFERABLE_PROVIDER = DataKey.create("PasteTransferableProvider");

  private PasteAction() {
  }
}
