package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import kotlin.reflect.KClass

/** The content of a backend naming page: the rule items it lists, each with its naming policy. */
abstract class NamingPageContentBase : OptionsPageContentBase() {
  abstract val items: IOptProperty<List<NamingRuleItem>>
}

/** A naming page of the backend: its rule items, bound with the page (a policy edited here reaches the backend). */
class NamingPageContent(val rules: List<NamingRuleItem>) : NamingPageContentBase() {
  override val items: IOptProperty<List<NamingRuleItem>> = OptProperty(rules)

  init {
    rules.forEachIndexed { i, item -> bindableChildren.add("items[$i]" to item) }
  }

  companion object : IMarshaller<NamingPageContent> {
    override val _type: KClass<NamingPageContent> = NamingPageContent::class
    override val id: RdId get() = RdId.Null.mix("NamingPageContent")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NamingPageContent {
      val id = RdId.read(buffer)
      return NamingPageContent(buffer.readList { NamingRuleItem.read(ctx, buffer) }).also { it.identify(ReadEntityIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NamingPageContent) {
      value.rdid.write(buffer)
      buffer.writeList(value.rules) { NamingRuleItem.write(ctx, buffer, it) }
    }
  }
}
