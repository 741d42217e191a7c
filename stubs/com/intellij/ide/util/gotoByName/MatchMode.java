// Stand-in for the host platform's Goto Action match modes: how an action matched a typed pattern.
package com.intellij.ide.util.gotoByName;

public enum MatchMode {
  NONE, INTENTION, NAME, DESCRIPTION, GROUP, NON_MENU, SYNONYM
}
