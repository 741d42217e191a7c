package com.jetbrains.rider.macos

/**
 * The debugger's ports of one run: the port of the app's debugger agent on the device.
 */
data class IOSDebuggingPorts(val portForDevice: Int)
