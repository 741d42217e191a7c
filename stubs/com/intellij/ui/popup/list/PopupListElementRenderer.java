// Stand-in for the host platform's PopupListElementRenderer: only its key for an item's own shortcut text.
package com.intellij.ui.popup.list;

import com.intellij.openapi.util.Key;

public class PopupListElementRenderer {
  /** Read from an item's action: the shortcut text shown at the item's right. */
  public static final Key<String> CUSTOM_KEY_STROKE_TEXT = Key.create("CUSTOM_KEY_STROKE_TEXT");
}
