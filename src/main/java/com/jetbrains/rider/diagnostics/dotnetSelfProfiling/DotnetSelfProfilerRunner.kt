package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

/**
 * The variable only needs to be present; its value is ignored.
 */
internal fun isTeamCity() = System.getenv("TEAMCITY_VERSION") != null
