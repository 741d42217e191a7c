// Stand-in for the host platform's InputValidator: whether a typed text is accepted by an input dialog.
package com.intellij.openapi.ui;

public interface InputValidator {
  boolean checkInput(String inputString);

  boolean canClose(String inputString);
}
