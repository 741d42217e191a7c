// Stand-in for the host platform's popup of a component: it keeps its content, size and listeners; shown, it is
// visible until cancelled (this headless host draws no window).
package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public class ComponentPopupBuilderImpl implements ComponentPopupBuilder {
  private final JComponent myContent;
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private Dimension myMinSize;

  public ComponentPopupBuilderImpl(JComponent content) {
    myContent = content;
  }

  @Override
  public ComponentPopupBuilder addListener(JBPopupListener listener) {
    myListeners.add(listener);
    return this;
  }

  @Override
  public ComponentPopupBuilder setMinSize(Dimension minSize) {
    myMinSize = minSize;
    return this;
  }

  @Override
  public JBPopup createPopup() {
    // show ignores point and keeps no location, while the platform's popup opens its window at
    // that point.
    ComponentPopup popup = new ComponentPopup(myContent, myMinSize);
    myListeners.forEach(popup::addListener);
    return popup;
  }

  private static final class ComponentPopup implements JBPopup {
    private final JComponent myContent;
    private final List<JBPopupListener> myListeners = new ArrayList<>();
    private Dimension mySize;
    private boolean myVisible;

    ComponentPopup(JComponent content, Dimension minSize) {
      myContent = content;
      if (minSize != null) myContent.setMinimumSize(minSize);
      Dimension preferred = content.getPreferredSize();
      mySize = minSize == null ? preferred : new Dimension(Math.max(preferred.width, minSize.width), Math.max(preferred.height, minSize.height));
    }

    @Override
    public JComponent getContent() {
      return myContent;
    }

    @Override
    public Dimension getSize() {
      return new Dimension(mySize);
    }

    @Override
    public void setSize(Dimension size) {
      mySize = new Dimension(size);
    }

    @Override
    public boolean isVisible() {
      return myVisible;
    }

    @Override
    public void show(RelativePoint point) {
      new ArrayList<>(myListeners).forEach(l -> l.beforeShown(new LightweightWindowEvent(this, false)));
      myVisible = true;
    }

    @Override
    public void cancel() {
      if (!myVisible) return;
      myVisible = false;
      new ArrayList<>(myListeners).forEach(l -> l.onClosed(new LightweightWindowEvent(this, false)));
    }

    @Override
    public void addListener(JBPopupListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void dispose() {
      cancel();
    }
  }
}
