package pro.ixveno.mesh

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import pro.ixveno.mesh.data.CryptoEngine
import pro.ixveno.mesh.data.MessageRepository
import pro.ixveno.mesh.data.WifiDirectMeshTransport
import pro.ixveno.mesh.domain.MeshService
import pro.ixveno.mesh.domain.WalletManager

class MainActivity : Activity() {
    private val uiScope = MainScope()
    private lateinit var transport: WifiDirectMeshTransport
    private lateinit var service: MeshService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transport = WifiDirectMeshTransport(this)
        service = MeshService(transport, MessageRepository(), WalletManager(10), CryptoEngine(MESH_PASSPHRASE))

        val status = TextView(this)
        val chat = TextView(this)
        val input = EditText(this)
        val send = Button(this).apply { text = "Send" }
        send.setOnClickListener {
            if (service.sendMessage(input.text.toString())) input.text.clear()
            else Toast.makeText(this, "Not enough credits", Toast.LENGTH_SHORT).show()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(chat, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(input)
            addView(send)
        })

        uiScope.launch { service.balance.collect { status.text = "${service.nodeId()} · $it credits" } }
        uiScope.launch {
            service.messages.collect { messages ->
                chat.text = messages.joinToString("\n") { "${if (it.isOwn) "me" else it.senderId}: ${it.text}" }
            }
        }

        val permissions = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES.takeIf { Build.VERSION.SDK_INT >= 33 },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isEmpty()) service.start() else requestPermissions(permissions.toTypedArray(), 1)
    }

    // Granted or not: the chat runs on UDP.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        service.start()
    }

    override fun onDestroy() {
        uiScope.cancel()
        runBlocking { transport.stop() }
        super.onDestroy()
    }

    companion object {
        const val MESH_PASSPHRASE = "ixveno-mesh"
    }
}
