// Stand-in for the host platform's WizardPopup: a popup of steps, where a chosen item may open the popup of its
// substep. This headless host shows a popup by printing it to its console; the `popup` command works it.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

public abstract class WizardPopup implements JBPopup {
  private final PopupStep<?> myStep;
  private final WizardPopup myParent;
  private final JPanel myTitle = new JPanel(new BorderLayout());
  private final JPanel myContent = new JPanel(new BorderLayout());
  private final JLabel myAdComponent = new JLabel();
  private Dimension mySize;
  private Point myLocation;
  private boolean myVisible;
  private boolean myDisposed;

  protected WizardPopup(WizardPopup parent, PopupStep<?> step) {
    myParent = parent;
    myStep = step;
    myContent.add(myTitle, BorderLayout.NORTH);
    myContent.add(myAdComponent, BorderLayout.SOUTH);
  }

  public PopupStep<?> getStep() {
    return myStep;
  }

  public WizardPopup getParent() {
    return myParent;
  }

  /** The popup's title bar; its components are what the console prints as the title. */
  public JPanel getTitle() {
    return myTitle;
  }

  @Override
  public JComponent getContent() {
    return myContent;
  }

  public JComponent getComponent() {
    return myContent;
  }

  public void setAdText(String text) {
    setAdText(text, javax.swing.SwingConstants.LEFT);
  }

  public void setAdText(String text, int alignment) {
    myAdComponent.setText(text);
    myAdComponent.setHorizontalAlignment(alignment);
  }

  public String getAdText() {
    return myAdComponent.getText();
  }

  public Dimension getPreferredContentSize() {
    return myContent.getPreferredSize();
  }

  @Override
  public Dimension getSize() {
    return mySize != null ? new Dimension(mySize) : getPreferredContentSize();
  }

  @Override
  public void setSize(Dimension size) {
    mySize = new Dimension(size);
  }

  public Point getLocationOnScreen() {
    return myLocation;
  }

  /** Keeps the popup on the screen; a headless host has no screen edges to keep it off. */
  public void moveToFitScreen() {
  }

  @Override
  public boolean isVisible() {
    return myVisible;
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public void show(Component owner, int x, int y, boolean considerForcedXY) {
    Point point = new Point(x, y);
    if (owner != null && owner.isShowing()) javax.swing.SwingUtilities.convertPointToScreen(point, owner);
    showAt(point);
  }

  public void show(RelativePoint point) {
    showAt(point.getScreenPoint());
  }

  public void showInScreenCoordinates(Component owner, Point point) {
    showAt(point);
  }

  public void showInBestPositionFor(DataContext dataContext) {
    showAt(new Point(0, 0));
  }

  private final java.util.List<com.intellij.openapi.ui.popup.JBPopupListener> myListeners = new java.util.ArrayList<>();

  @Override
  public void addListener(com.intellij.openapi.ui.popup.JBPopupListener listener) {
    myListeners.add(listener);
  }

  private void showAt(Point location) {
    if (myDisposed) return;
    for (com.intellij.openapi.ui.popup.JBPopupListener listener : myListeners) listener.beforeShown(new com.intellij.openapi.ui.popup.LightweightWindowEvent(this, false));
    myLocation = location;
    myVisible = true;
    PopupConsole.shown(this);
  }

  @Override
  public void cancel() {
    if (myDisposed) return;
    myStep.canceled();
    if (myParent != null) myParent.cancel();
    Disposer.dispose(this);
  }

  /** Closes the popup and its parents after a final choice, then runs the step's final runnable. */
  protected void closeWithFinalChoice() {
    Runnable finalRunnable = myStep.getFinalRunnable();
    for (WizardPopup popup = this; popup != null; popup = popup.myParent) Disposer.dispose(popup);
    if (finalRunnable != null) finalRunnable.run();
  }

  @Override
  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    myVisible = false;
    PopupConsole.closed(this);
    for (com.intellij.openapi.ui.popup.JBPopupListener listener : myListeners) listener.onClosed(new com.intellij.openapi.ui.popup.LightweightWindowEvent(this, false));
  }

  /** The lines the console prints for this popup. */
  protected abstract java.util.List<String> describe();
}
