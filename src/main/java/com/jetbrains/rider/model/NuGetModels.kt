package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty

/**
 * Severity of a line of the backend's NuGet log.
 */
enum class RdNuGetLogLevel {
    Debug,
    Verbose,
    Information,
    Minimal,
    Warning,
    Error
}

/**
 * One line of the backend's NuGet log.
 */
data class RdNuGetLogMessage(
    val level: RdNuGetLogLevel,
    val text: String
)

/**
 * A package source as the backend knows it.
 */
data class RdNuGetFeed(
    val feedId: String,
    val name: String,
    val url: String
)

/**
 * What the backend knows of one package, with the versions installed in the solution.
 */
data class RdNuGetSmartMetadata(
    val id: String,
    val installedVersions: List<String>
)

/**
 * A package id with one version.
 */
data class RdNuGetPackageIdentity(
    val id: String,
    val version: String
)

/**
 * Where an implicit package reference comes from (a project or an SDK).
 */
data class RdNuGetImplicitOrigin(
    val id: String
)

/**
 * A package referenced implicitly, with what brings it in.
 */
data class RdNuGetImplicitPackageIdentity(
    val identity: RdNuGetPackageIdentity,
    val origins: List<RdNuGetImplicitOrigin>
)

/**
 * An implicit package's version with the ids of what brings it in.
 */
data class RdNuGetImplicitVersion(
    val version: String,
    val origins: List<String>
)

/**
 * The backend's NuGet activity: fetching, packages fetched, and whether its trackers are busy.
 */
class RdNuGetStateInfo private constructor(
    private val _isFetching: RdOptionalProperty<Boolean>,
    private val _totalFetched: RdOptionalProperty<Int>,
    private val _packageReferenceTrackerIsBusy: RdOptionalProperty<Boolean>,
    private val _operatorIsBusy: RdOptionalProperty<Boolean>
) : RdBindableBase() {
    //fields
    val isFetching: IOptProperty<Boolean> get() = _isFetching
    val totalFetched: IOptProperty<Int> get() = _totalFetched
    val packageReferenceTrackerIsBusy: IOptProperty<Boolean> get() = _packageReferenceTrackerIsBusy
    val operatorIsBusy: IOptProperty<Boolean> get() = _operatorIsBusy

    init {
        bindableChildren.add("isFetching" to _isFetching)
        bindableChildren.add("totalFetched" to _totalFetched)
        bindableChildren.add("packageReferenceTrackerIsBusy" to _packageReferenceTrackerIsBusy)
        bindableChildren.add("operatorIsBusy" to _operatorIsBusy)
    }

    //secondary constructor
    constructor(
    ) : this(
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<Int>(FrameworkMarshallers.Int),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool)
    )

    //deepClone
    override fun deepClone(): RdNuGetStateInfo {
        return RdNuGetStateInfo()
    }
}
