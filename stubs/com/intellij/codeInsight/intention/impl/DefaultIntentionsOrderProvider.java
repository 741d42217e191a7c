// Stand-in for the host platform's DefaultIntentionsOrderProvider: intentions by their priority, then by their text.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.PriorityAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DefaultIntentionsOrderProvider implements IntentionsOrderProvider {
  @Override
  public List<IntentionActionWithTextCaching> getSortedIntentions(CachedIntentions context, List<IntentionActionWithTextCaching> intentions) {
    List<IntentionActionWithTextCaching> sorted = new ArrayList<>(intentions);
    sorted.sort(Comparator.comparing(DefaultIntentionsOrderProvider::priority).thenComparing(IntentionActionWithTextCaching::getText));
    return sorted;
  }

  private static PriorityAction.Priority priority(IntentionActionWithTextCaching intention) {
    return intention.getAction() instanceof PriorityAction action ? action.getPriority() : PriorityAction.Priority.NORMAL;
  }
}
