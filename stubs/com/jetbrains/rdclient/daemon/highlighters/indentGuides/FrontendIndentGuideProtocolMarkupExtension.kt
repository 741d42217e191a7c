// Stand-in for the front-end client layer's indent-guide extension of the backend's markup: the backend's provider of
// hints at braces that are off screen, when its markup has one.
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter

object FrontendIndentGuideProtocolMarkupExtension {
  /** The provider of invisible-brace hints of the markup [adapter] shows; null when the backend gives none. */
  @JvmStatic
  fun getInvisibleBraceHintProviderModel(adapter: FrontendMarkupAdapter?): Any? = adapter?.markupModel?.invisibleBraceHintProvider?.valueOrNull
}
