// Stand-in for the front-end client layer's tooltips of the backend's highlighters: a highlighter's tooltip is asked of
// the backend through the markup's tooltip call.
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

class FrontendTooltipProvider private constructor(
  private val lifetime: Lifetime,
  val markupModel: RdMarkupModel,
  val documentName: String,
  private val provider: RdCall<Long, String?>
) {
  /** The tooltip of the highlighter [highlighterId], as the backend answers; null when it has none or the provider is gone. */
  fun getTooltip(highlighterId: Long): String? = if (lifetime.isAlive) provider.sync(highlighterId) else null

  companion object {
    fun create(lifetime: Lifetime, markupModel: RdMarkupModel, documentName: String, provider: RdCall<Long, String?>): FrontendTooltipProvider =
      FrontendTooltipProvider(lifetime, markupModel, documentName, provider)
  }
}
