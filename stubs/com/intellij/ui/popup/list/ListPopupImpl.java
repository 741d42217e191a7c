// Stand-in for the host platform's ListPopupImpl: a list popup over a list step, with speed search by typing and
// submenus for items that have a substep. Shown through the host's console (see PopupConsole).
package com.intellij.ui.popup.list;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.ui.components.JBList;
import com.intellij.ui.popup.WizardPopup;
import com.intellij.ui.popup.async.AsyncPopupStep;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

public class ListPopupImpl extends WizardPopup implements ListPopup, ListPopupStep.ListPopupModelListener {
  private final ListPopupStep<Object> myStep;
  private final ListPopupModel<Object> myModel;
  private final JBList<Object> myList;
  private boolean myExecuteExpandedItemOnClick;
  /**
   * This value is only stored; describe prints every row, while the platform's list popup shows at
   * most this many rows and scrolls the rest.
   */
  private int myMaxRowCount = 30;
  private WizardPopup myChild;

  @SuppressWarnings("unchecked")
  public ListPopupImpl(Project project, ListPopupStep step) {
    this(project, null, step);
  }

  @SuppressWarnings("unchecked")
  public ListPopupImpl(Project project, WizardPopup parent, ListPopupStep step) {
    super(parent, step);
    myStep = step;
    myModel = new ListPopupModel<>(myStep);
    myList = new JBList<>(myModel);
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    getContent().add(myList);
    myStep.addListener(this);
    selectDefault();
  }

  public ListPopupImpl(ListPopupStep step) {
    this(null, step);
  }

  @Override
  public ListPopupStep getListStep() {
    return myStep;
  }

  public JBList<Object> getList() {
    return myList;
  }

  public boolean getExecuteExpandedItemOnClick() {
    return myExecuteExpandedItemOnClick;
  }

  public void setExecuteExpandedItemOnClick(boolean executeExpandedItemOnClick) {
    myExecuteExpandedItemOnClick = executeExpandedItemOnClick;
  }

  public int getMaxRowCount() {
    return myMaxRowCount;
  }

  public void setMaxRowCount(int maxRowCount) {
    myMaxRowCount = maxRowCount;
  }

  public void addListSelectionListener(ListSelectionListener listener) {
    myList.addListSelectionListener(listener);
  }

  /** The step's values changed: the list shows them anew, keeping the selected value when it is still there. */
  @Override
  public void onModelChanged() {
    Object selected = myList.getSelectedValue();
    myModel.syncModel();
    int index = -1;
    for (int i = 0; i < myModel.getSize(); i++) if (myModel.getElementAt(i) == selected) index = i;
    if (index >= 0) myList.setSelectedIndex(index); else selectDefault();
    if (isVisible()) com.intellij.ui.popup.PopupConsole.changed(this);
  }

  private void selectDefault() {
    if (myModel.getSize() == 0 || !myStep.isAutoSelectionEnabled()) return;
    int index = Math.max(0, Math.min(myStep.getDefaultOptionIndex(), myModel.getSize() - 1));
    myList.setSelectedIndex(index);
  }

  /** What the user typed into the speed search: a filtering step is told, and the list shows what it then gives. */
  @SuppressWarnings("unchecked")
  public void typeFilter(String text) {
    if (!myStep.isSpeedSearchEnabled()) throw new IllegalStateException("This popup has no speed search");
    if (myStep instanceof FilterableListPopupStep filterable) filterable.updateFilter(text);
    myModel.setFilter(text);
    if (myList.getSelectedIndex() < 0) selectDefault();
  }

  public String getFilter() {
    return myModel.getFilter();
  }

  /** Selects the shown item at [index]. */
  public void select(int index) {
    checkIndex(index);
    myList.setSelectedIndex(index);
  }

  /** Chooses the shown item at [index]: runs it (closing the popup) or opens its submenu. */
  public void choose(int index) {
    checkIndex(index);
    Object value = myModel.getElementAt(index);
    if (!myStep.isSelectable(value)) throw new IllegalStateException("Item " + (index + 1) + " can't be chosen");
    myList.setSelectedIndex(index);
    boolean hasSubstep = myStep.hasSubstep(value);
    PopupStep<?> next = myStep.onChosen(value, !hasSubstep || myExecuteExpandedItemOnClick);
    openStep(next);
  }

  /** Opens the submenu of the shown item at [index]. */
  public void expand(int index) {
    checkIndex(index);
    Object value = myModel.getElementAt(index);
    if (!myStep.hasSubstep(value)) throw new IllegalStateException("Item " + (index + 1) + " has no submenu");
    myList.setSelectedIndex(index);
    openStep(myStep.onChosen(value, false));
  }

  private void openStep(PopupStep<?> next) {
    if (next == PopupStep.FINAL_CHOICE) {
      closeWithFinalChoice();
    }
    else if (next instanceof AsyncPopupStep async) {
      async.getPromise().onSuccess(step -> EventQueue.invokeLater(() -> openStep(step)));
    }
    else if (next instanceof ListPopupStep<?> substep) {
      ListPopupImpl child = new ListPopupImpl(null, this, substep);
      myChild = child;
      child.show(getContent(), 0, 0, false);
    }
  }

  private void checkIndex(int index) {
    if (index < 0 || index >= myModel.getSize()) throw new IndexOutOfBoundsException("No item " + (index + 1) + "; there are " + myModel.getSize());
  }

  @Override
  public void dispose() {
    if (myChild != null && !myChild.isDisposed()) myChild.dispose();
    myStep.removeListener(this);
    super.dispose();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected List<String> describe() {
    List<String> lines = new ArrayList<>();
    StringBuilder title = new StringBuilder(myStep.getTitle() == null ? "" : myStep.getTitle());
    for (Component component : getTitle().getComponents()) {
      if (component instanceof JLabel label && label.getText() != null && !label.getText().isEmpty() && !title.toString().contains(label.getText())) {
        if (title.length() > 0) title.append(" ");
        title.append(label.getText());
      }
    }
    lines.add("[" + (title.length() == 0 ? "Popup" : stripHtml(title.toString())) + "]" + (getFilter().isEmpty() ? "" : " search: " + getFilter()));
    if (myModel.getSize() == 0) lines.add("  (" + myList.getEmptyText().getText() + ")");
    for (int i = 0; i < myModel.getSize(); i++) {
      Object value = myModel.getElementAt(i);
      ListSeparator separator = myStep.getSeparatorAbove(value);
      if (separator != null) lines.add("  ---" + (separator.getText().isEmpty() ? "" : " " + separator.getText() + " ---"));
      String mark = myList.getSelectedIndex() == i ? ">" : " ";
      String suffix = (myStep.hasSubstep(value) ? " >" : "") + (myStep.isSelectable(value) ? "" : " (disabled)");
      lines.add(mark + " " + (i + 1) + ". " + stripHtml(myStep.getTextFor(value)) + suffix);
    }
    if (getAdText() != null && !getAdText().isEmpty()) lines.add("  " + getAdText());
    return lines;
  }

  private static String stripHtml(String text) {
    return text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

  /** Runs [action] when the key [keyCode] with [modifiers] is pressed in the popup. */
  public void registerAction(String name, int keyCode, int modifiers, javax.swing.Action action) {
    getContent().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke(keyCode, modifiers), name);
    getContent().getActionMap().put(name, action);
  }

  /** Chooses the selected item, as a press of Enter ([e]) does; nothing when none is selected. */
  public void handleSelect(boolean handleFinalChoices, java.awt.event.InputEvent e) {
    int index = myList.getSelectedIndex();
    if (index < 0) return;
    Object value = myModel.getElementAt(index);
    if (!myStep.isSelectable(value)) return;
    boolean hasSubstep = myStep.hasSubstep(value);
    if (!hasSubstep && !handleFinalChoices) return;
    openStep(myStep.onChosen(value, !hasSubstep || myExecuteExpandedItemOnClick));
  }
}
