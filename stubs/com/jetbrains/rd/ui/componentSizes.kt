// Stand-in for the RPC UI layer's sizing helpers of Swing components.
package com.jetbrains.rd.ui

import java.awt.Dimension
import javax.swing.JComponent

/** Lets the component take the whole width but no more height than it prefers. */
fun <T : JComponent> T.fillWidthButDoNotOverflow(): T = apply { maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height) }

/** Keeps the component at its preferred size. */
fun <T : JComponent> T.withSensibleMaxAndPreferredSizes(): T = apply { maximumSize = preferredSize }
