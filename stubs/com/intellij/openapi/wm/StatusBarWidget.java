// Stand-in for the host platform's StatusBarWidget: a piece of a project's status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

public interface StatusBarWidget extends Disposable {
  String ID();

  default void install(StatusBar statusBar) {
  }

  @Override
  default void dispose() {
  }
}
