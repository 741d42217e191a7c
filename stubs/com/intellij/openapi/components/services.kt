// Stand-in for the host platform's Kotlin service accessors.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service<T>()

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("Cannot find service ${T::class.java.name}")

/**
 * Resolves the service synchronously here, unlike the platform's serviceAsync, which awaits the
 * service's creation without blocking.
 */
suspend inline fun <reified T : Any> serviceAsync(): T = service<T>()

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service<T>()

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)
