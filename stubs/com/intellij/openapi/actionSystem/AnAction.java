// Stand-in for the host platform's AnAction: something a user runs, updated before it is shown or run.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public abstract class AnAction {
  /** The actions whose shortcuts are registered on a component (its client property). */
  public static final Key<List<AnAction>> ACTIONS_KEY = Key.create("AnAction.shortcutSet");

  private final Presentation myTemplatePresentation = new Presentation();
  private ShortcutSet myShortcutSet = CustomShortcutSet.EMPTY;

  protected AnAction() {
  }

  protected AnAction(String text) {
    myTemplatePresentation.setText(text);
  }

  protected AnAction(Supplier<String> text) {
    this(text.get());
  }

  protected AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  protected AnAction(Icon icon) {
    myTemplatePresentation.setIcon(icon);
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) {
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public final Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public String getTemplateText() {
    return myTemplatePresentation.getText();
  }

  public boolean isDumbAware() {
    return this instanceof com.intellij.openapi.project.DumbAware;
  }

  public ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public final void setShortcutSet(ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet;
  }

  /**
   * Gives the action these shortcuts within the component, until the disposable is disposed: their first key strokes go
   * in the component's input map (while the focus is in it), and a key so pressed updates the action in the component's
   * data context and performs it when enabled.
   */
  @SuppressWarnings("unchecked")
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, Disposable parentDisposable) {
    setShortcutSet(shortcutSet);
    if (component == null) return;
    List<AnAction> actions = (List<AnAction>)component.getClientProperty(ACTIONS_KEY);
    if (actions == null) component.putClientProperty(ACTIONS_KEY, actions = new ArrayList<>());
    actions.add(this);
    for (Shortcut shortcut : shortcutSet.getShortcuts()) {
      if (shortcut instanceof KeyboardShortcut keyboardShortcut) {
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyboardShortcut.getFirstKeyStroke(), this);
      }
    }
    component.getActionMap().put(this, new javax.swing.AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        AnActionEvent event = AnActionEvent.createFromDataContext("KeyboardShortcut", getTemplatePresentation().clone(),
                                                                  com.intellij.ide.DataManager.getInstance().getDataContext(component));
        update(event);
        if (event.getPresentation().isEnabled()) AnAction.this.actionPerformed(event);
      }
    });
    if (parentDisposable != null) {
      Disposer.register(parentDisposable, () -> unregisterCustomShortcutSet(component));
    }
  }

  /** Takes back the shortcuts registered on the component. */
  @SuppressWarnings("unchecked")
  public final void unregisterCustomShortcutSet(JComponent component) {
    if (component == null) return;
    List<AnAction> actions = (List<AnAction>)component.getClientProperty(ACTIONS_KEY);
    if (actions != null) actions.remove(this);
    component.getActionMap().remove(this);
    javax.swing.InputMap keys = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    if (keys.keys() != null) {
      for (javax.swing.KeyStroke key : keys.keys()) {
        if (keys.get(key) == this) keys.remove(key);
      }
    }
  }

  private boolean myEnabledInModalContext;

  /** Whether the action may run while a modal dialog is open. */
  public final void setEnabledInModalContext(boolean enabledInModalContext) {
    myEnabledInModalContext = enabledInModalContext;
  }

  public final boolean isEnabledInModalContext() {
    return myEnabledInModalContext;
  }
}
