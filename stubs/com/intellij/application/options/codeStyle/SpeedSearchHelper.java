// Stand-in for the host platform's SpeedSearchHelper: lets a code-style panel search its option table.
package com.intellij.application.options.codeStyle;

import com.intellij.ui.TreeTableSpeedSearch;

public class SpeedSearchHelper {
  private final TreeTableSpeedSearch mySpeedSearch;

  public SpeedSearchHelper(TreeTableSpeedSearch speedSearch) {
    mySpeedSearch = speedSearch;
  }

  /** Selects the first option whose text matches [text]; true if one did. */
  public boolean find(String text) {
    return mySpeedSearch.findAndSelect(text) >= 0;
  }
}
