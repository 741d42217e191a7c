// Stand-in for the RPC framework's scoped lifetime: one that ends when the block returns or throws.
package com.jetbrains.rd.util.lifetime

inline fun <T> Lifetime.Companion.using(block: (Lifetime) -> T): T {
  val definition = LifetimeDefinition()
  try {
    return block(definition.lifetime)
  }
  finally {
    definition.terminate()
  }
}

/** A lifetime nested in this one for [block] only: it ends when the block returns or throws, or with this one. */
inline fun <T> Lifetime.usingNested(block: (Lifetime) -> T): T {
  val definition = createNested()
  try {
    return block(definition.lifetime)
  }
  finally {
    definition.terminate()
  }
}
