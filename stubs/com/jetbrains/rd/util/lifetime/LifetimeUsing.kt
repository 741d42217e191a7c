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
