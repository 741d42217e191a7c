// Stand-in for the host platform's lifetime of a disposable (project, application) in its rd utilities.
package com.intellij.openapi.rd.util

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.platform.util.lifetime as platformLifetime

/** The one lifetime of this disposable, ended when it is disposed. */
val Disposable.lifetime: Lifetime get() = platformLifetime
