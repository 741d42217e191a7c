// Stand-in for the host platform's UsageFilteringRuleProvider: the topic told when the usage grouping or filtering rules change.
package com.intellij.usages.rules;

import com.intellij.util.messages.Topic;

public interface UsageFilteringRuleProvider {
  Topic<Runnable> RULES_CHANGED = new Topic<>("usage view rules changed", Runnable.class);
}
