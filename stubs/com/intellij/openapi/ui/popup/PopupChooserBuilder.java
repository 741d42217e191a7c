// Stand-in for the host platform's PopupChooserBuilder: a list popup over a list's items (or given items); the item
// chosen is selected in the list and the chosen callbacks run once the popup has closed.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.ui.popup.list.ListPopupImpl;
import com.intellij.util.Consumer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public class PopupChooserBuilder<T> {
  private final JList<T> myList;
  private final List<T> myItems;
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private Runnable myItemChosen;
  private Consumer<? super T> myItemChosenConsumer;
  private ListCellRenderer<? super T> myRenderer;
  private String myTitle;
  private Dimension myMinSize;

  public PopupChooserBuilder(JList<T> list) {
    myList = list;
    myItems = null;
  }

  public PopupChooserBuilder(List<? extends T> items) {
    myList = new JList<>();
    myItems = new ArrayList<>(items);
  }

  public PopupChooserBuilder<T> setItemChoosenCallback(Runnable runnable) {
    myItemChosen = runnable;
    return this;
  }

  public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    myItemChosenConsumer = callback;
    return this;
  }

  public PopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) {
    myRenderer = renderer;
    return this;
  }

  public PopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  public PopupChooserBuilder<T> setMinSize(Dimension size) {
    myMinSize = size;
    return this;
  }

  public PopupChooserBuilder<T> addListener(JBPopupListener listener) {
    myListeners.add(listener);
    return this;
  }

  private List<T> items() {
    if (myItems != null) return myItems;
    List<T> items = new ArrayList<>();
    for (int i = 0; i < myList.getModel().getSize(); i++) items.add(myList.getModel().getElementAt(i));
    return items;
  }

  @SuppressWarnings("unchecked")
  private String textOf(T value, int index) {
    // This stub takes the text from the renderer only when the renderer gives a JLabel, and
    // otherwise uses String.valueOf; the platform shows the rendered component itself.
    ListCellRenderer<? super T> renderer = myRenderer != null ? myRenderer : (ListCellRenderer<? super T>)myList.getCellRenderer();
    if (renderer != null) {
      Component component = renderer.getListCellRendererComponent((JList)myList, value, index, false, false);
      if (component instanceof JLabel label) return label.getText();
    }
    return String.valueOf(value);
  }

  public JBPopup createPopup() {
    List<T> items = items();
    BaseListPopupStep<T> step = new BaseListPopupStep<>(myTitle, items) {
      @Override
      public String getTextFor(T value) {
        return textOf(value, items.indexOf(value));
      }

      @Override
      public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
        if (myItems == null) myList.setSelectedValue(selectedValue, false);
        return doFinalStep(() -> {
          if (myItemChosen != null) myItemChosen.run();
          if (myItemChosenConsumer != null) myItemChosenConsumer.consume(selectedValue);
        });
      }
    };
    ListPopupImpl popup = new ListPopupImpl(step);
    // This stub makes the minimum size the popup's actual size, while the platform only keeps the
    // popup from getting smaller than it.
    if (myMinSize != null) popup.setSize(myMinSize);
    for (JBPopupListener listener : myListeners) popup.addListener(listener);
    return popup;
  }
}
