/*
 * Keeps fetches of URLs that a remote party chose off the device's own networks. PublicOnlyDns
 * resolves a name only when none of its addresses is loopback, private, link-local, carrier-grade
 * NAT, unique-local, multicast or the any-address; isPrivateHost tells the same of a URL whose host
 * is a local name or such an address literal.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.HttpUrl

object PublicOnlyDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        if (addresses.any(::isNonPublic)) throw UnknownHostException("$hostname resolves to a non-public address")
        return addresses
    }
}

/** Names are judged by their suffix; other hosts are judged only when they are address literals. */
fun isPrivateHost(url: HttpUrl): Boolean {
    val host = url.host.lowercase()
    if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true
    val literal = ':' in host || host.all { it.isDigit() || it == '.' }
    return literal && isNonPublic(InetAddress.getByName(host))
}

private fun isNonPublic(address: InetAddress): Boolean {
    val bytes = address.address
    return address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress ||
        (address is Inet4Address && bytes[0].toInt() == 100 && (bytes[1].toInt() and 0xC0) == 64) ||
        (address is Inet6Address && (bytes[0].toInt() and 0xFE) == 0xFC)
}
