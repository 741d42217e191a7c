// Stand-in for the host platform's lifetime accessor of a disposable (a project, a service).
package com.intellij.openapi.rd.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.getLifetime(): Lifetime = createLifetime()
