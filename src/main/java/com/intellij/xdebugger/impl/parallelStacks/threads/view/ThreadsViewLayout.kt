package com.intellij.xdebugger.impl.parallelStacks.threads.view

/** Horizontal gap between neighbouring stack boxes of the threads view. */
const val HORIZONTAL_DISTANCE: Double = 30.0

/** Vertical gap between a stack box and the boxes of its children. */
const val VERTICAL_DISTANCE: Double = 40.0
