/*
 * Reads an Xcode exception set's target, membership exception strings and per-path compiler flags,
 * each as a getter recomputed on every access.
 */
package com.jetbrains.cidr.xcode.model

/**
 * Represents isa = PBXFileSystemSynchronizedBuildFileExceptionSet in Xcode project data.
 */
class PBXFileSystemSynchronizedBuildFileExceptionSet(file: PBXProjectFile) : PBXObject(file) {
  val membershipExceptions: List<String> get() = getAttributeList("membershipExceptions", String::class.java, emptyList())

  val target: PBXTarget? get() = resolveAttribute("target", PBXTarget::class.java)

  val additionalCompilerFlagsByRelativePath: Map<String, String> get() {
    val flags = getAttribute("additionalCompilerFlagsByRelativePath", PBXDictionary::class.java) ?: return emptyMap()

    // Non-string flag values are kept as their toString text rather than dropped.
    fun Map.Entry<String, Any>.flattenFlags(): Pair<String, String> =
      (key to
       (value as? String ?: value.toString()))

    return flags.entries.associate { it.flattenFlags() }
  }
}
