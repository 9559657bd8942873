/*
 * Carries mesh envelopes between devices as JSON in UDP datagrams on one fixed port, and uses
 * Wi-Fi P2P only to start peer discovery. Collecting incomingPackets binds the receive socket and
 * reads on a background scope until collection ends or stop closes that socket. Each broadcast
 * opens its own short-lived socket. toJson and parse share the field names, so a change to one
 * must be matched in the other.
 */
package pro.ixveno.mesh.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONObject
import pro.ixveno.mesh.domain.MeshEnvelope
import pro.ixveno.mesh.domain.MeshTransport

class WifiDirectMeshTransport(context: Context) : MeshTransport {
    private val appContext = context.applicationContext
    private val wifiP2pManager: WifiP2pManager =
        appContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    /**
     * Passing the main looper makes Wi-Fi P2P listener callbacks run on the main thread.
     */
    private val p2pChannel: WifiP2pManager.Channel =
        wifiP2pManager.initialize(appContext, appContext.mainLooper, null)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher suits
     * the blocking receive loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val port = 29476
    private var receiverSocket: DatagramSocket? = null

    override val incomingPackets: Flow<MeshEnvelope> = callbackFlow {
        // Binding fails, and the flow ends with that error, if the port is already in use.
        val socket = DatagramSocket(port)
        receiverSocket = socket
        // Longer datagrams are cut to 4096 bytes, so their JSON no longer parses and they are
        // dropped.
        val buffer = ByteArray(4096)

        val job = scope.launch {
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                // receive blocks, and cancelling the job does not interrupt it; closing the socket
                // in awaitClose is what ends the wait and the loop: receive throws, and the loop ends.
                if (runCatching { socket.receive(packet) }.isFailure) continue
                val json = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Datagrams that fail to parse are dropped.
                runCatching { parse(json) }.onSuccess { trySend(it) }
            }
        }

        awaitClose {
            job.cancel()
            socket.close()
        }
    }

    @SuppressLint("MissingPermission")
    override suspend fun start(localNodeId: String) {
        // Errors from discoverPeers, such as a missing permission, are swallowed, and the listener
        // ignores the outcome, so start returns without knowing whether discovery began.
        runCatching {
            wifiP2pManager.discoverPeers(
                p2pChannel,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() = Unit
                    override fun onFailure(reason: Int) = Unit
                }
            )
        }
    }

    override suspend fun broadcast(packet: MeshEnvelope) {
        val bytes = toJson(packet).toByteArray(Charsets.UTF_8)
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.send(
                DatagramPacket(
                    bytes,
                    bytes.size,
                    InetAddress.getByName(System.getProperty("mesh.broadcastAddress", "255.255.255.255")),
                    port,
                )
            )
        }
    }

    override suspend fun stop() {
        receiverSocket?.close()
        receiverSocket = null
        scope.cancel()
    }

    private fun toJson(packet: MeshEnvelope): String = JSONObject()
        .put("packetId", packet.packetId)
        .put("senderId", packet.senderId)
        .put("ttl", packet.ttl)
        .put("hops", packet.hops)
        .put("createdAtMs", packet.createdAtMs)
        .put("ivB64", packet.ivB64)
        .put("encryptedPayloadB64", packet.encryptedPayloadB64)
        .toString()

    private fun parse(input: String): MeshEnvelope {
        // A missing field or a value of the wrong type makes a getter throw a JSONException.
        val json = JSONObject(input)
        return MeshEnvelope(
            packetId = json.getString("packetId"),
            senderId = json.getString("senderId"),
            ttl = json.getInt("ttl"),
            hops = json.getInt("hops"),
            createdAtMs = json.getLong("createdAtMs"),
            ivB64 = json.getString("ivB64"),
            encryptedPayloadB64 = json.getString("encryptedPayloadB64"),
        )
    }
}
