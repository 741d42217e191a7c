// Stand-in for the host platform's HyperlinkLabel: a label that acts as a link, to a target or to its listeners.
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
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
    listenerList.add(HyperlinkListener.class, listener);
  }

  public void removeHyperlinkListener(HyperlinkListener listener) {
    listenerList.remove(HyperlinkListener.class, listener);
  }

  /** What a click does: opens the target, if any, and tells the listeners. */
  public void doClick() {
    if (myTarget != null) BrowserUtil.browse(myTarget);
    HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, myTarget);
    for (HyperlinkListener listener : getListeners(HyperlinkListener.class)) listener.hyperlinkUpdate(event);
  }
}
