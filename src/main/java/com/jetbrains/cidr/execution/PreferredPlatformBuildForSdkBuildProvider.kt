/*
 * Supplies a PreferredPlatformBuildForSdkBuild instance each time get is called.
 */
package com.jetbrains.cidr.execution

fun interface PreferredPlatformBuildForSdkBuildProvider {
  fun get(): PreferredPlatformBuildForSdkBuild
}
