package com.jetbrains.cidr.execution.deviceSupport

/**
 * @property isPaired whether the device is paired
 * @property userRefusedPairing whether the user refused the pairing
 */
data class AMDevicePairingStatus(val isPaired: Boolean, val userRefusedPairing: Boolean)
