// Stand-in for the host platform's DialogWrapperDialog: a window that belongs to a DialogWrapper.
package com.intellij.openapi.ui;

public interface DialogWrapperDialog {
  DialogWrapper getDialogWrapper();
}
