/*
 * Adds read-only helpers over the NuGet protocol models for log text, install state, feed keys and
 * state summaries, each computed from the model's current fields on access.
 */
package com.jetbrains.rider.nuget

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rider.model.RdNuGetFeed
import com.jetbrains.rider.model.RdNuGetImplicitPackageIdentity
import com.jetbrains.rider.model.RdNuGetImplicitVersion
import com.jetbrains.rider.model.RdNuGetLogLevel
import com.jetbrains.rider.model.RdNuGetLogMessage
import com.jetbrains.rider.model.RdNuGetSmartMetadata
import com.jetbrains.rider.model.RdNuGetStateInfo
import java.util.EnumSet

/**
 * Warning is grouped with Error, so isError is true for both.
 */
private val RdNuGetLogLevelErrors = EnumSet.of(RdNuGetLogLevel.Error, RdNuGetLogLevel.Warning)

/**
 * For example, level Warning with text " Restore failed " gives "WARNING: Restore failed".
 */
val RdNuGetLogMessage.fullText: String
    get() = "${level.toString().uppercase()}: ${text.trim()}"

val RdNuGetSmartMetadata.isInstalled: Boolean
    get() = installedVersions.any()

/**
 * This is the exact negation of isInstalled.
 */
val RdNuGetSmartMetadata.isAvailable: Boolean
    get() = installedVersions.isEmpty()

val RdNuGetLogMessage.isEmpty: Boolean
    get() = text.isBlank()

val RdNuGetLogLevel.isError: Boolean
    get() = this in RdNuGetLogLevelErrors

/**
 * Feed ids a and b give "a+b", and order matters, so the same feeds in another order give a
 * different key.
 */
val List<RdNuGetFeed>.hashString: String
    get() = this.joinToString("+") { it.feedId }

fun RdNuGetStateInfo.toUserString(): String {
    val builder = StringBuilder()

    var init = true
    // Puts ", " before every entry except the first, and shows NA for a property that has no
    // value.
    fun <T : Any> append(name: String, property: IOptProperty<T>) {
        if (!init) builder.append(", ")
        builder.append("$name: ${property.valueOrNull ?: "NA"}")
        init = false
    }

    append("IsFetching", isFetching)
    append("TotalFetched", totalFetched)
    append("PackageReferenceTrackerIsBusy", packageReferenceTrackerIsBusy)
    append("OperatorIsBusy", operatorIsBusy)

    return builder.toString()
}

fun RdNuGetImplicitPackageIdentity.toImplicitVersion(): RdNuGetImplicitVersion {
    return RdNuGetImplicitVersion(identity.version, origins.map { it.id })
}
