// Stand-in for the host platform's LookupElementPresentation: how a lookup item is shown (text, tail, type, icon).
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class LookupElementPresentation {
  /**
   * Keeps only the text and whether it is grayed; the platform's tail fragment also carries a
   * foreground color and italics.
   */
  public static final class TextFragment {
    public final String text;
    private final boolean myGrayed;

    public TextFragment(String text, boolean grayed) {
      this.text = text;
      myGrayed = grayed;
    }

    public boolean isGrayed() {
      return myGrayed;
    }
  }

  private String myItemText;
  private boolean myStrikeout;
  private boolean myItemTextBold;
  private String myTypeText;
  private Icon myIcon;
  private final List<TextFragment> myTail = new ArrayList<>();

  public String getItemText() { return myItemText; }
  public void setItemText(String text) { myItemText = text; }
  public boolean isStrikeout() { return myStrikeout; }
  public void setStrikeout(boolean strikeout) { myStrikeout = strikeout; }
  public boolean isItemTextBold() { return myItemTextBold; }
  public void setItemTextBold(boolean bold) { myItemTextBold = bold; }
  public String getTypeText() { return myTypeText; }
  public void setTypeText(String text) { myTypeText = text; }
  public Icon getIcon() { return myIcon; }
  public void setIcon(Icon icon) { myIcon = icon; }

  public List<TextFragment> getTailFragments() {
    return new ArrayList<>(myTail);
  }

  public String getTailText() {
    if (myTail.isEmpty()) return null;
    StringBuilder sb = new StringBuilder();
    for (TextFragment f : myTail) sb.append(f.text);
    return sb.toString();
  }

  public void appendTailText(String text, boolean grayed) {
    myTail.add(new TextFragment(text, grayed));
  }

  public void setTailText(String text) {
    myTail.clear();
    if (text != null) myTail.add(new TextFragment(text, false));
  }

  public void clearTail() {
    myTail.clear();
  }
}
