// Stand-in for the host client's RiderOnly marker: code that is meant for the .NET front end only.
package com.jetbrains.rdclient

@Retention(AnnotationRetention.BINARY)
annotation class RiderOnly
