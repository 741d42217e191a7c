// Stand-in for the host platform's CustomCodeStyleSettings: a language's own part of the code style settings.
package com.intellij.psi.codeStyle;

public abstract class CustomCodeStyleSettings {
  private final String myTagName;

  protected CustomCodeStyleSettings(String tagName, CodeStyleSettings container) {
    myTagName = tagName;
  }

  public String getTagName() {
    return myTagName;
  }
}
