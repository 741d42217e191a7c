// Stand-in for the RPC UI layer's property helpers: a list property's value, empty while it has none.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.rd.util.reactive.IOptPropertyView

fun <T> IOptPropertyView<List<T>>.valueOrEmpty(): List<T> = valueOrNull ?: emptyList()
