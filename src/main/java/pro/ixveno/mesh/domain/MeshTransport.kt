/*
 * Abstracts the link layer: start under a node id, stop, broadcast envelopes, and emit received
 * ones.
 */
package pro.ixveno.mesh.domain

import kotlinx.coroutines.flow.Flow

interface MeshTransport {
    val incomingPackets: Flow<MeshEnvelope>
    suspend fun start(localNodeId: String)
    suspend fun stop()
    suspend fun broadcast(packet: MeshEnvelope)
}
