package com.jetbrains.rider.settings

import com.jetbrains.rd.ui.bindable.ViewModel
import com.jetbrains.rd.ui.bindable.ViewRegistry
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.OptionsPageContentBase
import javax.swing.JComponent

/** The view of a backend page content that is neither a code style nor a naming page: one the view registry can show, else none. */
object RiderCodeStyleContentPageConverter {
  fun createComponent(content: OptionsPageContentBase, lifetime: Lifetime): JComponent? =
    (content as? ViewModel)?.let { runCatching { ViewRegistry.getInstance().getView(it, lifetime) }.getOrNull() }
}
