// Stand-in for the host platform's OptionAction: a dialog action with more choices; its button is an option button.
package com.intellij.openapi.ui;

import javax.swing.Action;

public interface OptionAction extends Action {
  Action[] getOptions();
}
