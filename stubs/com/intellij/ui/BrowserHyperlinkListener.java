// Stand-in for the host platform's BrowserHyperlinkListener: opens an activated link in the browser.
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserHyperlinkListener implements HyperlinkListener {
  public static final BrowserHyperlinkListener INSTANCE = new BrowserHyperlinkListener();

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
    if (e.getURL() != null) BrowserUtil.browse(e.getURL().toString());
    else if (e.getDescription() != null) BrowserUtil.browse(e.getDescription());
  }
}
