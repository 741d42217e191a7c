/*
 * Finds the library directory inside an XCFramework bundle that fits a given SDK and set of
 * architectures. The constructor reads `Info.plist` in the root directory once and turns each
 * `AvailableLibraries` entry into a descriptor. `resolveFrameworkRoot` derives a lowercase
 * platform name and a variant from the SDK, then returns the first descriptor that matches both
 * and shares an architecture. Two instances are equal when they have the same root and the same
 * descriptors. The hash uses only the root.
 */
package com.jetbrains.cidr.xcode.frameworks

import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.plist.PlistDriver
import java.nio.file.Path
import java.util.Locale

open class XCFrameworkBase {

    fun resolveFrameworkRoot(baseSdk: AppleSdk, archs: Set<String>): Path? {
        var plat = baseSdk.baseSdk.platform.lowerCaseDisplayName
        // Mac Catalyst is checked before the simulator, and device SDKs get a null variant. A null
        // variant only matches entries that declare no `SupportedPlatformVariant`.
        val variant = when {
            baseSdk.isMacCatalyst -> CATALYST_VARIANT
            baseSdk.platform.isSimulator() -> SIMULATOR_VARIANT
            else -> null
        }

        val sdkManager = AppleSdkManager.getInstance()

        // For Catalyst on macOS, the lookup uses the iOS platform name together with the
        // `maccatalyst` variant. If no iOS platform is registered, nothing can match and null is
        // returned.
        if (variant == CATALYST_VARIANT && plat == sdkManager.findPlatformByType(ApplePlatform.Type.MACOS)?.lowerCaseDisplayName) {
            plat = sdkManager.findPlatformByType(ApplePlatform.Type.IOS)?.lowerCaseDisplayName ?: return null
        }

        // Entries are tried in plist order. For example, archs `{arm64}` with platform `ios` and
        // variant `simulator` picks the first simulator entry that lists `arm64`. An empty `archs`
        // set never matches.
        val framework = frameworks.firstOrNull {
            it.supportedPlatform == plat &&
                    archs.intersect(it.supportedArchs).isNotEmpty() &&
                    it.supportedVariant == variant
        } ?: return null

        return rootFile.resolve(framework.id).resolve(framework.path)
    }

    private data class FrameworkDescriptor(
        val id: String,
        val path: String,
        val supportedArchs: List<String>,
        val supportedPlatform: String?,
        val supportedVariant: String?
    )


    private val rootFile: Path

    private val frameworks: List<FrameworkDescriptor>

    private fun getFileBaseName(): String {
        return FileUtil.getNameWithoutExtension(rootFile.getFileName().toString())
    }

    /**
     * This uses the default locale, so it matches plist values only where lowercasing that locale
     * gives the expected ASCII names.
     */
    private val ApplePlatform.lowerCaseDisplayName: String
        get() = this.displayName.lowercase(Locale.getDefault())

    constructor(rootFile: Path) {
        this.rootFile = rootFile
        val infoPlistFile = rootFile.resolve("Info.plist")
        // If the plist cannot be read or has no `AvailableLibraries`, the framework has no
        // descriptors, and `resolveFrameworkRoot` always returns null.
        this.frameworks = PlistDriver.readAnyFormatSafe(infoPlistFile.toFile())
            ?.getAttributeList("AvailableLibraries", Dictionary::class.java, emptyList())
            ?.map { dict ->
                FrameworkDescriptor(
                    dict.getNotNullString("LibraryIdentifier"),
                    dict.getNotNullString("LibraryPath"),
                    dict.getAttributeList("SupportedArchitectures", String::class.java, emptyList()),
                    dict.getString("SupportedPlatform"),
                    dict.getString("SupportedPlatformVariant")
                )
            } ?: listOf()
    }

    override fun toString(): String {
        return "XCFramework: [" + getFileBaseName() + ": " + this.rootFile + "]"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as XCFrameworkBase
        return rootFile == that.rootFile && frameworks == that.frameworks
    }

    /**
     * Only the root is hashed. This stays consistent with `equals`, because equal instances always
     * share a root.
     */
    override fun hashCode(): Int {
        return rootFile.hashCode()
    }

    companion object {
        const val SIMULATOR_VARIANT: String = "simulator"
        const val CATALYST_VARIANT: String = "maccatalyst"
    }
}
