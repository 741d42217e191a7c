// Stand-in for the host platform's Kotlin helper that disposes a Disposable after a block.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

inline fun <T> Disposable.use(block: (Disposable) -> T): T {
  try {
    return block(this)
  }
  finally {
    Disposer.dispose(this)
  }
}
