package pro.ixveno.mesh

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.net.DatagramSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.ixveno.mesh.data.CryptoEngine
import pro.ixveno.mesh.data.WifiDirectMeshTransport
import pro.ixveno.mesh.domain.MeshEnvelope

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun chatsOverTheMeshUntilCreditsRunShortThenFreesThePort() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(1))
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val (status, chat, input, send) = (0..3).map { screen.getChildAt(it) as TextView }
        fun type(text: String) {
            input.text = text
            send.performClick()
        }
        fun lines() = chat.text.lines()

        waitFor { status.text.matches(Regex("node-.+ · 10 credits")) }
        type("hello")
        type("world")
        // Sends run concurrently, in no fixed order.
        waitFor { lines().sorted() == listOf("me: hello", "me: world") && status.text.endsWith(" 6 credits") }
        assertEquals("", "${input.text}")

        val (iv, payload) = CryptoEngine(MainActivity.MESH_PASSPHRASE).encrypt("hi from afar")
        val sender = WifiDirectMeshTransport(activity)
        waitFor {
            runBlocking { sender.broadcast(MeshEnvelope("far-1", "node-far", 4, 0, 1L, iv, payload)) }
            lines().last() == "node-far: hi from afar" && status.text.endsWith(" 7 credits")
        }

        listOf("a", "b", "c", "d").forEach(::type)
        assertEquals("Not enough credits", ShadowToast.getTextOfLatestToast())
        assertEquals("d", "${input.text}")
        waitFor { lines().drop(3).sorted() == listOf("me: a", "me: b", "me: c") }

        controller.destroy()
        DatagramSocket(29476).close()
    }
}
