package com.jetbrains.rider.ui.components.base

/** Something shown through a component of its own. */
interface Viewable<out T> {
  val view: T
}
