package com.jetbrains.rider.settings

import com.jetbrains.rd.util.reactive.IPropertyView

/** A settings page whose content comes later (from the backend): true once it is loaded. */
interface LoadableConfigurable {
  fun isLoaded(): IPropertyView<Boolean>
}
