package com.jetbrains.rider.model

import com.jetbrains.rd.util.reactive.IOptProperty

/** The content of a backend naming page: the rule items it lists, each with its naming policy. */
abstract class NamingPageContentBase : OptionsPageContentBase() {
  abstract val items: IOptProperty<List<NamingRuleItem>>
}
