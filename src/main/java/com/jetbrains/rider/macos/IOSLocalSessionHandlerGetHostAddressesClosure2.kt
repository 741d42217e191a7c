/*
 * Collects the IPv4 addresses of every network interface on this machine as address strings. No
 * interface is filtered out, so loopback addresses are included too.
 */
package com.jetbrains.rider.macos

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope

internal class IOSLocalSessionHandlerGetHostAddressesClosure2 : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> {
        val niList = Collections.list(NetworkInterface.getNetworkInterfaces())
        val addresses = niList.flatMap { Collections.list(it.inetAddresses) }
        return addresses.filterIsInstance<Inet4Address>().map { it.hostAddress }
    }
}
