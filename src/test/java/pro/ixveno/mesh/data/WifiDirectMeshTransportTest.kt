package pro.ixveno.mesh.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.ixveno.mesh.domain.MeshEnvelope

@RunWith(RobolectricTestRunner::class)
class WifiDirectMeshTransportTest {
    @Test
    fun deliversEnvelopesFieldForFieldDropsOtherDatagramsAndStopsQuietly() = runBlocking {
        var uncaught: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught = error }
        val transport = WifiDirectMeshTransport(RuntimeEnvironment.getApplication())
        val received = transport.incomingPackets.produceIn(this)
        val packet = MeshEnvelope("p1", "node-a", 4, 0, 123L, "iv", "payload")
        // Sent until the port is bound, each time after a datagram that must be dropped.
        var arrived: MeshEnvelope? = null
        withTimeout(10_000) {
            while (arrived == null) {
                DatagramSocket().use {
                    it.send(DatagramPacket(ByteArray(3), 3, InetAddress.getByName("127.0.0.1"), 29476))
                }
                transport.broadcast(packet)
                arrived = withTimeoutOrNull(200) { received.receive() }
            }
        }
        received.cancel()
        transport.stop()
        Thread.sleep(300)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(packet, arrived)
        assertNull(uncaught)
    }
}
