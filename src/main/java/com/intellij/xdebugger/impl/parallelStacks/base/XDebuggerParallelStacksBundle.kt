/*
 * Looks up parallel-stacks UI texts by key in the messages.XDebuggerParallelStacksBundle resource
 * bundle, filling in the given parameters.
 */
package com.intellij.xdebugger.impl.parallelStacks.base

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.XDebuggerParallelStacksBundle"

object XDebuggerParallelStacksBundle : DynamicBundle(XDebuggerParallelStacksBundle::class.java, BUNDLE) {
  /**
   * JvmStatic lets Java callers use message as a static method.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
