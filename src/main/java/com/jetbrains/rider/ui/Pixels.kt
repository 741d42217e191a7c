package com.jetbrains.rider.ui

import com.intellij.ui.scale.JBUIScale

/** [value] pixels at the screen's scale. */
fun getPx(value: Int): Int = JBUIScale.scale(value)
