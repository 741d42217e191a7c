// Stand-in for the RPC UI layer's view of a backend-described control, as an extension.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

fun BeControl.getView(lifetime: Lifetime): JComponent = ViewRegistry.getInstance().getView(wrap(), lifetime)
