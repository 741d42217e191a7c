// Stand-in for the host client's normal form of an action place sent to the backend: popup places carry an instance
// suffix after '@' that the backend does not know.
package com.jetbrains.rdclient.actions

fun normalizeActionPlace(place: String): String = place.substringBefore('@')
