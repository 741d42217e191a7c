// Stand-in for the host platform's LookupElement: an item of the completion lookup, found by its lookup strings,
// shown through a presentation and put into the document when chosen.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement extends UserDataHolderBase {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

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

  /** Whether the item is shown in a popup nobody asked for. */
  public boolean isWorthShowingInAutoPopup() {
    return false;
  }

  /** Shows the item by its lookup string. */
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  /** A renderer for what is slow to work out; null when the item has none. */
  public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
    return null;
  }

  /** Called after the lookup string has been put into the document. */
  public void handleInsert(InsertionContext context) {
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
