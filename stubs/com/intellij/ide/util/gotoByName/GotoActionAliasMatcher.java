// Stand-in for the host platform's Goto Action alias matchers: plug-ins say whether an action matches a typed
// pattern by some other name of it; the search asks every registered matcher and takes the first match.
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface GotoActionAliasMatcher {
  ExtensionPointName<GotoActionAliasMatcher> EP_NAME = ExtensionPointName.create("com.intellij.gotoActionAliasMatcher");

  MatchMode matchAction(AnAction action, String pattern);

  /** How the registered matchers match the action to the pattern; NONE when none does. */
  static MatchMode matchByAlias(AnAction action, String pattern) {
    for (GotoActionAliasMatcher matcher : EP_NAME.getExtensionList()) {
      MatchMode mode = matcher.matchAction(action, pattern);
      if (mode != MatchMode.NONE) return mode;
    }
    return MatchMode.NONE;
  }
}
