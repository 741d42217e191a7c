// Stand-in for the host platform's LightweightHint: a hint showing one component.
package com.intellij.ui

import javax.swing.JComponent

open class LightweightHint(val component: JComponent)
