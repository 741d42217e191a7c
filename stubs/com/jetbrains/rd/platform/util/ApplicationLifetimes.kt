// Stand-in for the RPC platform layer's lifetimes of host objects.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

/** A lifetime that ends when this (application, project, session, service) is disposed. */
fun Disposable.getLifetime(): Lifetime = createLifetime()


fun getApplicationOrNull(): Application? = ApplicationManager.getApplication()
