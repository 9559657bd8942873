package pro.ixveno.mesh.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Called from the UI thread and from IO threads at once, hence synchronized. */
class WalletManager(initialCredits: Int) {
    private val credits = MutableStateFlow(initialCredits)

    val balance: StateFlow<Int> = credits.asStateFlow()

    @Synchronized
    fun spend(amount: Int): Boolean = (credits.value >= amount).also { if (it) credits.value -= amount }

    @Synchronized
    fun reward(amount: Int) {
        credits.value += amount
    }
}
