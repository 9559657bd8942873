/*
 * Holds one chat message for display, flagged when this node sent it.
 */
package pro.ixveno.mesh.domain

data class ChatMessage(
    val id: String,
    val senderId: String,
    val text: String,
    val timestampMs: Long,
    val isOwn: Boolean
)
