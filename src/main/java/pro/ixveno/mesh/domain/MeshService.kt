/*
 * Runs a flooding chat mesh by tying a packet transport to a message store, a wallet and a cipher.
 * Call start first: it starts the transport under this node's id and collects incoming packets.
 * Sending spends 2 wallet units, then encrypts, stores and broadcasts the message. Receiving drops
 * repeats, decrypts, stores, and relays with a lower TTL for a 1-unit reward. Both paths share
 * seenPackets, so no packet id is handled twice.
 */
package pro.ixveno.mesh.domain

import android.os.Build
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pro.ixveno.mesh.data.CryptoEngine
import pro.ixveno.mesh.data.MessageRepository

class MeshService(
    private val transport: MeshTransport,
    private val repository: MessageRepository,
    private val walletManager: WalletManager,
    private val crypto: CryptoEngine
) {
    /**
     * The SupervisorJob lets one child coroutine fail, for example the transport start, without
     * cancelling the incoming-packet collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * mutableSetOf keeps insertion order, so its first element is the earliest id recorded.
     */
    private val seenPackets = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * The random UUID suffix gives each MeshService instance a different id.
     */
    private val localNodeId = "node-${Build.ID.take(6)}-${Build.MODEL.take(6)}-${UUID.randomUUID().toString().take(8)}"

    /**
     * The repository is collected only while subscribers exist, plus 5 seconds after the last one
     * leaves.
     */
    val messages: StateFlow<List<ChatMessage>> = repository.observeMessages()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    val balance = walletManager.balance

    fun start() {
        scope.launch { transport.start(localNodeId) }
        scope.launch {
            transport.incomingPackets.collect { incoming ->
                handleIncoming(incoming)
            }
        }
    }

    fun nodeId(): String = localNodeId

    fun sendMessage(text: String): Boolean {
        // If spend(2) returns false, nothing is stored or sent.
        if (!walletManager.spend(2)) return false

        scope.launch {
            val (iv, payload) = crypto.encrypt(text)
            val packet = MeshEnvelope(
                packetId = UUID.randomUUID().toString(),
                senderId = localNodeId,
                ttl = DEFAULT_TTL,
                hops = 0,
                createdAtMs = System.currentTimeMillis(),
                ivB64 = iv,
                encryptedPayloadB64 = payload
            )
            // The id is marked as seen before broadcasting, so relayed echoes of this packet are
            // ignored on return.
            seenPackets += packet.packetId
            repository.add(
                ChatMessage(
                    id = packet.packetId,
                    senderId = localNodeId,
                    text = text,
                    timestampMs = packet.createdAtMs,
                    isOwn = true
                )
            )
            transport.broadcast(packet)
        }
        // True only means the send was paid for and queued, not that it was delivered.
        return true
    }

    private suspend fun handleIncoming(packet: MeshEnvelope) {
        if (packet.senderId == localNodeId || seenPackets.contains(packet.packetId)) return
        seenPackets += packet.packetId
        // Keep the dedup set bounded by dropping the oldest id
        if (seenPackets.size > 3000) {
            // Iterating a synchronized set needs its own lock, even for firstOrNull.
            val first = synchronized(seenPackets) { seenPackets.firstOrNull() }
            if (first != null) seenPackets.remove(first)
        }

        // An undecryptable packet stays in seenPackets, so its duplicates are dropped without
        // another attempt.
        val text = runCatching { crypto.decrypt(packet.ivB64, packet.encryptedPayloadB64) }.getOrNull() ?: return
        repository.add(
            ChatMessage(
                id = packet.packetId,
                senderId = packet.senderId,
                text = text,
                timestampMs = packet.createdAtMs,
                isOwn = false
            )
        )

        // The TTL is capped locally, so an incoming ttl of 100 is relayed as 3, and 2 is relayed
        // as 1.
        val ttl = minOf(packet.ttl, DEFAULT_TTL)
        // A ttl of 1 or less is stored but not forwarded.
        if (ttl <= 1) return

        // Relay the packet onward and reward this node for forwarding
        walletManager.reward(1)
        transport.broadcast(
            packet.copy(
                ttl = ttl - 1,
                hops = packet.hops + 1
            )
        )
    }

    companion object {
        private const val DEFAULT_TTL = 4
    }
}
