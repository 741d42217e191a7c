package com.jetbrains.rider.inTests

/** Whether the bulb items a test looks at are ready, and if not, why. */
data class BulbItemsTestInfo(val isValid: Boolean, val reason: String)
