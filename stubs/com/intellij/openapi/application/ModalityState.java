// Stand-in for the host platform's ModalityState: this headless host shows no modal dialogs, so every
// state is the non-modal one.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState NON_MODAL = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState nonModal() { return NON_MODAL; }

  public static ModalityState any() { return NON_MODAL; }

  public static ModalityState current() { return NON_MODAL; }

  public static ModalityState defaultModalityState() { return NON_MODAL; }

  /** Whether this state is modal over [other]; every state here is the non-modal one, which is over none. */
  public boolean dominates(ModalityState other) { return false; }
}
