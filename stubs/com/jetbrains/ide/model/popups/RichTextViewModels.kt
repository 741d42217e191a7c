// Stand-in for the host's protocol view models of rich texts in popups: a multi-line HTML block, and a block with a progress.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ui.bindable.ViewModel
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty

/** An HTML block of several lines. */
class RdRichTextMultiLineViewModel private constructor(private val _htmlTextBlock: RdOptionalProperty<String>) : RdBindableBase(), ViewModel {
  constructor(htmlTextBlock: String? = null) : this(RdOptionalProperty(FrameworkMarshallers.String)) {
    if (htmlTextBlock != null) _htmlTextBlock.set(htmlTextBlock)
  }

  val htmlTextBlock: IOptProperty<String> get() = _htmlTextBlock

  init {
    bindableChildren.add("htmlTextBlock" to _htmlTextBlock)
  }

  override fun deepClone() = RdRichTextMultiLineViewModel(_htmlTextBlock.valueOrNull)

  companion object : IMarshaller<RdRichTextMultiLineViewModel> {
    override val _type = RdRichTextMultiLineViewModel::class
    override val id: RdId get() = RdId.Null.mix("RdRichTextMultiLineViewModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdRichTextMultiLineViewModel().also { it.identify(com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), RdId.read(buffer)) }
    // Only the id is written and read back, so a model read from a buffer starts with no text;
    // generated rd models also write each property, with its value, after the id.
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRichTextMultiLineViewModel) = value.rdid.write(buffer)
  }
}

/** An HTML block (none: hidden) over the progress of some work, as a fraction from 0 to 1. */
class RdRichTextWithProgressViewModel private constructor(
  private val _htmlTextBlock: RdProperty<String?>,
  private val _fraction: RdProperty<Double>
) : RdBindableBase(), ViewModel {
  constructor() : this(RdProperty(null, nullable(FrameworkMarshallers.String)), RdProperty(0.0, FrameworkMarshallers.Double))

  val htmlTextBlock: IProperty<String?> get() = _htmlTextBlock
  val fraction: IProperty<Double> get() = _fraction

  init {
    bindableChildren.add("htmlTextBlock" to _htmlTextBlock)
    bindableChildren.add("fraction" to _fraction)
  }

  /**
   * The copy gets no text and a fraction of 0.0, not the current values; generated rd models copy
   * each property's value in deepClone.
   */
  override fun deepClone() = RdRichTextWithProgressViewModel()

  companion object : IMarshaller<RdRichTextWithProgressViewModel> {
    override val _type = RdRichTextWithProgressViewModel::class
    override val id: RdId get() = RdId.Null.mix("RdRichTextWithProgressViewModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdRichTextWithProgressViewModel().also { it.identify(com.jetbrains.rd.framework.Identities(com.jetbrains.rd.framework.IdKind.Client), RdId.read(buffer)) }
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRichTextWithProgressViewModel) = value.rdid.write(buffer)
  }
}
