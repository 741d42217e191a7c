// Stand-in for the host platform's UsageViewPresentation: the titles of a usage view and where it opens.
package com.intellij.usages;

public class UsageViewPresentation {
  private String myTabName = "";
  private String myTabText = "";
  private String myToolwindowTitle = "";
  private boolean myOpenInNewTab;

  public String getTabName() {
    return myTabName;
  }

  public void setTabName(String tabName) {
    myTabName = tabName;
  }

  public String getTabText() {
    return myTabText;
  }

  public void setTabText(String tabText) {
    myTabText = tabText;
  }

  public String getToolwindowTitle() {
    return myToolwindowTitle;
  }

  public void setToolwindowTitle(String toolwindowTitle) {
    myToolwindowTitle = toolwindowTitle;
  }

  public boolean isOpenInNewTab() {
    return myOpenInNewTab;
  }

  public void setOpenInNewTab(boolean openInNewTab) {
    myOpenInNewTab = openInNewTab;
  }
}
