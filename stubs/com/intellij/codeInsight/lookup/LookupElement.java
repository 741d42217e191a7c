// Stand-in for the host platform's LookupElement: an item of the completion lookup, found by its lookup strings.
package com.intellij.codeInsight.lookup;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement {
  public abstract String getLookupString();

  public Set<String> getAllLookupStrings() {
    return Collections.singleton(getLookupString());
  }

  public Object getObject() {
    return this;
  }

  public boolean isValid() {
    return true;
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
