// Stand-in for the host platform's JBFont: a UI font with helpers deriving its styles.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
  public JBFont(Font font) {
    super(font);
  }

  public JBFont asBold() {
    return deriveFont(BOLD);
  }

  public JBFont asPlain() {
    return deriveFont(PLAIN);
  }

  @Override
  public JBFont deriveFont(int style) {
    return new JBFont(super.deriveFont(style));
  }

  @Override
  public JBFont deriveFont(float size) {
    return new JBFont(super.deriveFont(size));
  }
}
