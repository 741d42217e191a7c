// Stand-in for the host platform's JBPopupFactory: makes the popups.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.popup.PopupFactoryImpl;

public abstract class JBPopupFactory {
  public static JBPopupFactory getInstance() {
    return PopupFactoryImpl.getInstance();
  }

  public abstract ListPopup createListPopup(ListPopupStep step);

  /** How a popup of actions helps choosing: by the item's number, by its mnemonic, or by typing. */
  public enum ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, MNEMONICS, SPEEDSEARCH }

  /** A list popup of the group's actions; choosing one closes the popup and runs it in [dataContext]. */
  public ListPopup createActionGroupPopup(String title, com.intellij.openapi.actionSystem.ActionGroup actionGroup,
                                          com.intellij.openapi.actionSystem.DataContext dataContext, ActionSelectionAid aid,
                                          boolean showDisabledActions) {
    com.intellij.openapi.actionSystem.AnAction[] actions =
      actionGroup.getChildren(com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("popup", new com.intellij.openapi.actionSystem.Presentation(), dataContext));
    com.intellij.openapi.ui.popup.util.BaseListPopupStep<com.intellij.openapi.actionSystem.AnAction> step =
      new com.intellij.openapi.ui.popup.util.BaseListPopupStep<>(title, java.util.Arrays.asList(actions)) {
        @Override
        public String getTextFor(com.intellij.openapi.actionSystem.AnAction value) {
          return value.getTemplatePresentation().getText();
        }

        @Override
        public PopupStep<?> onChosen(com.intellij.openapi.actionSystem.AnAction selectedValue, boolean finalChoice) {
          return doFinalStep(() -> selectedValue.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext(
            "popup", selectedValue.getTemplatePresentation().clone(), dataContext)));
        }
      };
    return createListPopup(step);
  }

  public <T> PopupChooserBuilder<T> createListPopupBuilder(javax.swing.JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  public <T> PopupChooserBuilder<T> createPopupChooserBuilder(java.util.List<? extends T> items) {
    return new PopupChooserBuilder<>(items);
  }

  /** A builder of a popup that shows [content]. */
  public ComponentPopupBuilder createComponentPopupBuilder(javax.swing.JComponent content, javax.swing.JComponent preferableFocusComponent) {
    return new com.intellij.ui.popup.ComponentPopupBuilderImpl(content);
  }
}
