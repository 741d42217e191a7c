// Stand-in for the host platform's CommonCodeStyleSettings: here only its IndentOptions, a file type's indents.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  public static class IndentOptions implements Cloneable {
    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER;
    public boolean SMART_TABS;
    private boolean myOverrideLanguageOptions;

    /** Whether these options were set for one file over its language's. */
    public boolean isOverrideLanguageOptions() {
      return myOverrideLanguageOptions;
    }

    public void setOverrideLanguageOptions(boolean value) {
      myOverrideLanguageOptions = value;
    }

    @Override
    public Object clone() {
      try {
        return super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
