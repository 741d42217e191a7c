// Stand-in for the host's icon of a protocol icon model that is always an icon: a blank one when no converter handles it.
package com.jetbrains.rd.ui.icons

import com.intellij.util.ui.EmptyIcon
import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon

fun fromModel(model: IconModel): Icon = ProtocolIconRegistry.createIcon(model) ?: EmptyIcon.ICON_16
