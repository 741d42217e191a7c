/*
 * Declares an empty internal class with no members or behavior.
 */
package com.jetbrains.cidr.execution.appExtensions

internal class AppExtensionsMarker
