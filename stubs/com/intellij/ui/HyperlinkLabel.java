// Stand-in for the host platform's HyperlinkLabel: a label that acts as a link, to a target or to its listeners.
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
  private final List<HyperlinkListener> myListeners = new CopyOnWriteArrayList<>();
  private String myTarget;

  public HyperlinkLabel(String text) {
    super(text);
  }

  public HyperlinkLabel(String text, java.awt.Color background) {
    super(text);
    setBackground(background);
  }

  /** Shows [html]; its anchor is the link. */
  public void setHtmlText(String html) {
    setText(html == null || html.isEmpty() ? "" : "<html>" + html + "</html>");
  }

  /** Clicking opens [target] in the browser. */
  public void setHyperlinkTarget(String target) {
    myTarget = target;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    myListeners.add(listener);
  }

  /** What a click does: opens the target, if any, and tells the listeners. */
  public void doClick() {
    if (myTarget != null) BrowserUtil.browse(myTarget);
    HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, myTarget);
    for (HyperlinkListener listener : myListeners) listener.hyperlinkUpdate(event);
  }
}
