// Stand-in for the RPC platform layer's reading of the backend's action update.
package com.jetbrains.rd.actions

import com.jetbrains.rd.ide.model.RdActionUpdateState

fun RdActionUpdateState.isEnabled(): Boolean = this == RdActionUpdateState.Enabled
