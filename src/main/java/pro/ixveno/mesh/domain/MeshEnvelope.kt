/*
 * Carries one encrypted chat packet through the mesh, with Base64 IV and payload plus hop-limit
 * counters.
 */
package pro.ixveno.mesh.domain

data class MeshEnvelope(
    val packetId: String,
    val senderId: String,
    val ttl: Int,
    val hops: Int,
    val createdAtMs: Long,
    val ivB64: String,
    val encryptedPayloadB64: String
)
