// Stand-in for the RPC UI layer's helpers of views of backend-described controls: their common layout.
package com.jetbrains.rd.ui.bindable.views.utils

object BeComponents {
  /** The MigLayout constraints the views' panels share: no visual padding, no insets, hidden parts take no room. */
  const val defaultMigLayoutString = "novisualpadding, insets 0, hidemode 3"
}
