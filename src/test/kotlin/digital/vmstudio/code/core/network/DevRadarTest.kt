package digital.vmstudio.code.core.network

import digital.vmstudio.code.core.network.radar.DevRadar
import digital.vmstudio.code.core.network.radar.DiscoveredHost
import digital.vmstudio.code.core.network.radar.ServiceCategory
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DevRadarTest {
    @Test
    fun findsAnOpenPortOnLoopback() = runBlocking {
        assertEquals("127.0.0", System.getProperty(DevRadar.SUBNET_PROPERTY))
        val found = mutableListOf<DiscoveredHost>()
        ServerSocket(5173, 50, InetAddress.getByName("127.0.0.1")).use {
            DevRadar().scanSubnet { host -> synchronized(found) { found += host } }
        }
        val host = found.single { it.ip == "127.0.0.1" }
        val port = host.openPorts.single { it.port == 5173 }
        assertEquals(ServiceCategory.WEB_DEV, port.category)
        assertEquals("http://127.0.0.1:5173", DevRadar().generateConnectCode(host, port))
    }
}
