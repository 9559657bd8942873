package pro.ixveno.mesh.domain

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.ixveno.mesh.data.CryptoEngine
import pro.ixveno.mesh.data.MessageRepository

@RunWith(RobolectricTestRunner::class)
class MeshServiceTest {
    @Test
    fun sendsWithFullTtlAndRelaysOthersPacketsOnce() = runBlocking {
        val crypto = CryptoEngine("test passphrase")
        val incoming = MutableSharedFlow<MeshEnvelope>(replay = 16)
        val sent = Channel<MeshEnvelope>(Channel.UNLIMITED)
        val repository = MessageRepository()
        val wallet = WalletManager(10)
        val transport = object : MeshTransport {
            override val incomingPackets = incoming
            override suspend fun start(localNodeId: String) = Unit
            override suspend fun stop() = Unit
            override suspend fun broadcast(packet: MeshEnvelope) = sent.send(packet)
        }
        val service = MeshService(transport, repository, wallet, crypto)
        service.start()
        service.sendMessage("hello")
        val own = withTimeout(5000) { sent.receive() }
        assertEquals(listOf(4, 0), listOf(own.ttl, own.hops))
        assertEquals("hello", crypto.decrypt(own.ivB64, own.encryptedPayloadB64))

        fun receive(id: String, ttl: Int, sender: String = "node-far", engine: CryptoEngine = crypto) {
            val (iv, payload) = engine.encrypt(id)
            incoming.tryEmit(MeshEnvelope(id, sender, ttl, 2, 1L, iv, payload))
        }
        receive("own", 4, sender = service.nodeId())
        receive("twin", 1, sender = MeshService(transport, repository, wallet, crypto).nodeId())
        receive("foreign", 4, engine = CryptoEngine("another passphrase"))
        receive("long", 9)
        receive("long", 9)
        receive("last", 1)
        // Handled in order: once "last" is stored, all were.
        val stored = withTimeout(5000) {
            repository.observeMessages().first { messages -> messages.any { it.id == "last" } }
        }
        assertEquals(listOf(own.packetId, "twin", "long", "last"), stored.map { it.id })
        sent.close()
        assertEquals(listOf(Triple("long", 3, 3)), sent.toList().map { Triple(it.packetId, it.ttl, it.hops) })
        assertEquals(9, wallet.balance.value)
    }
}
