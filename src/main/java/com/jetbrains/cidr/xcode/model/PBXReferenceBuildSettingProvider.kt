/*
 * Defines an extension point through which plugins supply build settings for a reference within a
 * target, along with a tracker of when those settings change. The companion asks the registered
 * extensions in the order the extension point lists them and returns the first non-null provider,
 * so an earlier extension shadows later ones. It also gathers every extension's tracker into a
 * list.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider

/**
 * Maps a PBXProject reference and target to a BuildSettingsProvider.
 */
interface PBXReferenceBuildSettingProvider {
    fun getBuildSettings(reference: PBXReference, target: PBXTarget): BuildSettingsProvider?
    fun getModificationTracker(project: Project): ModificationTracker

    companion object {
        val EP_NAME: ExtensionPointName<PBXReferenceBuildSettingProvider> = ExtensionPointName.create("xcode.pbxReferenceBuildSettingsProvider")

        fun getBuildSettings(reference: PBXReference, target: PBXTarget): BuildSettingsProvider? =
          EP_NAME.extensions.asSequence()
            .mapNotNull { it.getBuildSettings(reference, target) }
            .firstOrNull()

        fun getModificationTrackers(project: Project): List<ModificationTracker> =
          EP_NAME.extensions.asSequence().map { it.getModificationTracker(project) }.toList()
    }
}
