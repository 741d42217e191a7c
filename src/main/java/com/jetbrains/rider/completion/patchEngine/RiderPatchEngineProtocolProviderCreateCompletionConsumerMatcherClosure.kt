/*
 * Accepts a lookup element only when the camel-hump prefix match succeeds and the provider's
 * template check also accepts it for the same prefix.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.lookup.LookupElement

class RiderPatchEngineProtocolProviderCreateCompletionConsumerMatcherClosure internal constructor(
  private val templatePrefix: String,
  private val model: RiderPatchEngineProtocolProvider
) : CamelHumpMatcher(templatePrefix) {

    override fun prefixMatches(element: LookupElement): Boolean {
        // The && short-circuits, so templateItemMatches is skipped when the camel-hump match
        // fails.
        return super.prefixMatches(element) && model.templateItemMatches(element, templatePrefix)
    }
}
