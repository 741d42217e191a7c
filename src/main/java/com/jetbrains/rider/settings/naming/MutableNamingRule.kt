package com.jetbrains.rider.settings.naming

import com.jetbrains.rider.model.NamingStyleKinds

/** A naming rule while it is edited: its style, prefix and suffix change in place. */
data class MutableNamingRule(var kind: NamingStyleKinds, var prefix: String, var suffix: String)
