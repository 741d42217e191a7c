// Stand-in for the host platform's ListPopupWrapper: a popup that wraps a list popup; this host's factory makes none.
package com.intellij.ui.popup.list;

public class ListPopupWrapper {
  private final ListPopupImpl myBasePopup;

  public ListPopupWrapper(ListPopupImpl basePopup) {
    myBasePopup = basePopup;
  }

  public ListPopupImpl getBasePopup() {
    return myBasePopup;
  }
}
