// Stand-in for the host platform's JBDimension: a size (unscaled in this host).
package com.intellij.util.ui

import java.awt.Dimension

class JBDimension(width: Int, height: Int) : Dimension(width, height)
