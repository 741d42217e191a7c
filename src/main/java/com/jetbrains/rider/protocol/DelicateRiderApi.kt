package com.jetbrains.rider.protocol

/**
 * Marks an API that picks a protocol host by a rule the caller should know (for the default project,
 * the first host there is), to be used only when no better host is at hand.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class DelicateRiderApi
