package com.intellij.xdebugger.impl.parallelStacks.base

/** The states the parallel stacks view can be in; the overlay covers every one but Ready. */
enum class ViewState {
  Ready,
  Paused,
  Loading,
  Stopped,
  Unsupported,
  Empty,
  Error,
  Unavailable
}
