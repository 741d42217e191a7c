// Stand-in for the host client's RiderOnly marker: code that is meant for the .NET front end only.
package com.jetbrains.rdclient

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FILE, AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.CONSTRUCTOR)
annotation class RiderOnly(val reason: String = "", val see: kotlin.reflect.KClass<*> = Any::class)
