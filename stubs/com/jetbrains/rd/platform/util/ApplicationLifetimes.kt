// Stand-in for the RPC platform layer's lifetimes of host objects.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

/** A lifetime that ends when this (application, project, session, service) is disposed. */
fun Disposable.getLifetime(): Lifetime = createLifetime()


private val projectLifetimeKey = com.intellij.openapi.util.Key<Lifetime>("projectLifetime")

/** A lifetime that ends when the project is disposed; the same one on every call. */
val com.intellij.openapi.project.Project.lifetime: Lifetime
  get() = synchronized(this) {
    getUserData(projectLifetimeKey) ?: createLifetime().also { putUserData(projectLifetimeKey, it) }
  }

fun getApplicationOrNull(): Application? = ApplicationManager.getApplication()
