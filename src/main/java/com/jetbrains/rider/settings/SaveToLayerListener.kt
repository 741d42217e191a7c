package com.jetbrains.rider.settings

/** Told before the settings dialog saves: to the named layer, or (null) to the dialog's own. */
fun interface SaveToLayerListener {
  fun onSave(layerName: String?)
}
