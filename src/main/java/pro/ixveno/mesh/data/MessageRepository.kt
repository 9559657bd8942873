package pro.ixveno.mesh.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.ixveno.mesh.domain.ChatMessage

/** In memory, in the order added. */
class MessageRepository {
    private val messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    fun observeMessages(): Flow<List<ChatMessage>> = messages.asStateFlow()

    fun add(message: ChatMessage) = messages.update { it + message }
}
