/*
 * Runs the box as a Bluetooth LE GATT peripheral: phones write JSON request fragments to the RX
 * characteristic, and replies and live events go back as notifications on TX. Every GATT callback
 * hops onto the single ble-remote executor, which owns the phones map and each phone's queues, and
 * the coroutine scope runs on that same thread. HTTP-style requests are the exception: they run on
 * the IO dispatcher and hand their replies back through thread.execute. Incoming fragments are
 * reassembled per phone and dispatched by their "op" field in handle. Outgoing text is split into
 * MTU-sized chunks and sent one notification at a time, with onNotificationSent releasing the next
 * chunk. Nothing flows until start succeeds, and a broadcast receiver stops the host when
 * Bluetooth goes off and starts it again when Bluetooth comes back.
 */
package io.r3al.ytkaraoke.server

import android.Manifest.permission
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import io.r3al.ytkaraoke.blelink.BleLink
import io.r3al.ytkaraoke.license.LicenseManager

import java.net.URLDecoder
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Turns the box into a Bluetooth LE peripheral that the phone remote can connect to.
 *
 * Requests arrive as JSON over GATT and are served by RemoteApi; replies and live events
 * go back to the phone as notifications.
 *
 * Everything is serialized onto one background thread: Android delivers GATT callbacks
 * concurrently, and each notification has to finish before the next starts.
 */
class BleRemoteHost(private val context: Context) {

    private companion object {
        private const val TAG = "BleRemote"
    }

    /**
     * Every read and write of phones and of Phone state happens on this one thread, which is why a
     * plain HashMap and ArrayDeque are used without locks.
     */
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "ble-remote") }
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings, such as the event
     * collector. The dispatcher wraps the same single thread, so launched coroutines run alongside
     * the GATT work.
     */
    private val scope = CoroutineScope(SupervisorJob() + thread.asCoroutineDispatcher())

    /**
     * Volatile because the broadcast receiver and the coroutines both read it. It is set only
     * after the GATT server has opened.
     */
    @Volatile var running = false
        private set

    /**
     * Null while stopped. pump and sendResponse go through it, so work still queued after a stop
     * does nothing.
     */
    private var server: BluetoothGattServer? = null
    private lateinit var tx: BluetoothGattCharacteristic
    /**
     * True once startAdvertising was called without throwing and has not been stopped since. The
     * separate advertised flag is set only by onStartSuccess.
     */
    private var advertising = false

    /** One entry per connected phone. In-memory only. */
    private class Phone(val device: BluetoothDevice) {
        /**
         * Gathers RX fragments; add returns a message only once a whole one has arrived.
         */
        val incoming = BleLink.Assembler()
        /**
         * Set by a CCCD write or by a "hello" message. Only subscribed phones receive events and
         * count toward connected.
         */
        var subscribed = false
        /**
         * Starts at the default ATT MTU of 23 until onMtuChanged reports a larger value.
         */
        var mtu = 23
        /**
         * A 6-bit message counter passed to BleLink.chunks: it goes 1, 2, …, 63 and then wraps to
         * 0.
         */
        var counter = 0
        /**
         * Chunks not yet notified, oldest first.
         */
        val outgoing = ArrayDeque<ByteArray>()
        /**
         * True while a notification is in flight, so at most one is outstanding per phone.
         */
        var sending = false
    }

    /**
     * Keyed by device address. An entry is created on connect or on the first write, and removed
     * on disconnect.
     */
    private val phones = HashMap<String, Phone>()

    /** Phones this box is actually serving. */
    val connected: Int get() = phones.count { it.value.subscribed }

    fun hasPermissions(): Boolean {
        // Before API 31 these permissions are not runtime permissions, so nothing needs checking.
        // From API 31 on, both must be granted.
        if (Build.VERSION.SDK_INT < 31) return true
        return listOf(permission.BLUETOOTH_ADVERTISE, permission.BLUETOOTH_CONNECT)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Set when Bluetooth goes off while running, so the host starts again by itself once
     * Bluetooth is back on.
     */
    @Volatile private var restartWanted = false

    /**
     * Returns true if already running. Returns false when a permission, the manager, the adapter,
     * an enabled radio, the LE advertiser or the GATT server is missing; in those cases running
     * stays false.
     */
    fun start(): Boolean {
        if (running) return true
        if (!hasPermissions()) { Log.i(TAG, "no Bluetooth permission"); return false }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return false
        val adapter = manager.adapter ?: return false
        if (!adapter.isEnabled || adapter.bluetoothLeAdvertiser == null) {
            Log.i(TAG, "Bluetooth off, or this box can't be a BLE peripheral")
            return false
        }

        // TX can only notify. Its CCCD descriptor is what the phone writes to turn notifications
        // on.
        val txChar = BluetoothGattCharacteristic(
            BleLink.TX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        txChar.addDescriptor(BluetoothGattDescriptor(
            BleLink.CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        ))
        tx = txChar

        // RX accepts writes both with and without a response; onCharacteristicWriteRequest answers
        // only when a response is needed.
        val rxChar = BluetoothGattCharacteristic(
            BleLink.RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        val service = BluetoothGattService(BleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(rxChar)
        service.addCharacteristic(txChar)

        val gattServer = manager.openGattServer(context, callback) ?: return false
        gattServer.addService(service)
        server = gattServer

        running = true
        advertise()

        // Advertising is not confirmed until onStartSuccess; retry a few times until it is.
        scope.launch {
            // Retries at most 10 times, 3 s apart, which covers about 30 s. The loop ends early
            // once advertising is confirmed or the host has stopped.
            repeat(10) {
                delay(3_000)
                if (!running || advertised) return@launch
                Log.i(TAG, "advertising not confirmed yet; retrying")
                advertise()
            }
        }

        watchBluetooth()

        // Live updates go to every subscribed phone.
        scope.launch {
            // Runs on the host thread, so walking phones does not race the GATT callbacks.
            RemoteApi.events.collect { msg ->
                phones.values.filter { it.subscribed }.forEach { send(it, msg) }
            }
        }

        Log.i(TAG, "Bluetooth remote ready (device code ${LicenseManager.deviceCode})")
        return true
    }

    /**
     * Watch the radio itself: when Bluetooth goes off, stop; when it comes back on, start
     * once again.
     */
    private var watching = false
    /**
     * Registers the receiver once. A later start, such as the one after Bluetooth comes back,
     * returns here at once.
     */
    private fun watchBluetooth() {
        if (watching) return
        watching = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The -1 default matches neither branch, so an intent without a state does
                // nothing, and the turning-on and turning-off states are ignored.
                when (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    // Acts only while running, so after an explicit stop restartWanted stays false
                    // and Bluetooth coming back does not restart the host.
                    BluetoothAdapter.STATE_OFF -> if (running) {
                        Log.i(TAG, "Bluetooth off")
                        restartWanted = true
                        stopNow()
                    }
                    BluetoothAdapter.STATE_ON -> if (restartWanted) {
                        restartWanted = false   // before start(), so a quick flap cannot start twice
                        Log.i(TAG, "Bluetooth back")
                        start()
                    }
                }
            }
        }
        context.registerReceiver(
            receiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    private fun stopNow() {
        // Clearing running first makes the retry loop and advertise() give up. cancelChildren then
        // ends the retry loop, the event collector, in-flight requests and delayed pumps.
        running = false
        advertised = false
        scope.coroutineContext.cancelChildren()
        // Advertising stops and the server is taken now, so a start() right after keeps its own.
        stopAdvertising()
        val old = server
        server = null
        // Queued after any callbacks already waiting, which see a null server. phones is cleared
        // here because only this thread touches it.
        thread.execute {
            try { old?.close() } catch (_: Exception) {}
            phones.clear()
        }
    }

    /** Public entry point. Stopping by choice does not ask for a restart when Bluetooth comes back. */
    fun stop() { if (running) stopNow() }

    // ----- advertising -----------------------------------------------------

    private fun advertiser(): BluetoothLeAdvertiser? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter?.bluetoothLeAdvertiser

    /** Whether we believe the radio is actually broadcasting — not merely asked it to. */
    @Volatile private var advertised = false

    /**
     * Stops any current advertising first and then starts it again. It is called from start, from
     * the retry loop and on every connect and disconnect.
     */
    private fun advertise() {
        if (!running) return
        stopAdvertising()
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()
        // The device code travels in the manufacturer data; the device name is left out.
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(BleLink.SERVICE))
            .addManufacturerData(BleLink.MANUFACTURER, BleLink.codeBytes(LicenseManager.deviceCode))
            .setIncludeDeviceName(false)
            .build()
        try {
            // Success or failure arrives later through adCallback. The catch covers only
            // exceptions thrown right away.
            advertiser()?.startAdvertising(settings, data, adCallback)
            advertising = true
        } catch (e: Exception) {
            Log.w(TAG, "can't advertise", e)
        }
    }

    private fun stopAdvertising() {
        // Does nothing unless advertising was started, which avoids stopping an advertiser that
        // was never started.
        if (!advertising) return
        try { advertiser()?.stopAdvertising(adCallback) } catch (_: Exception) {}
        advertising = false
    }

    private val adCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            // Confirmation that ends the retry loop in start.
            advertised = true
            Log.i(TAG, "advertising")
        }
        override fun onStartFailure(errorCode: Int) {
            // Clearing advertising here means the next advertise() skips stopAdvertising.
            advertising = false
            advertised = false
            Log.w(TAG, "advertising failed: $errorCode")
        }
    }

    // ----- GATT (runs on the binder thread; shove everything to [thread]) ---

    private val callback = object : BluetoothGattServerCallback() {

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // A connect makes a Phone if none exists yet. Any other state drops the entry, along
            // with its queued chunks and any partly assembled message.
            thread.execute {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED ->
                        phones.getOrPut(device.address) { Phone(device) }
                    else -> phones.remove(device.address)
                }
                Log.i(TAG, "${device.address} ${if (newState == BluetoothProfile.STATE_CONNECTED) "connected" else "left"}; ${phones.size} phone(s)")
                advertise()   // restart advertising on every connect and disconnect
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // Only later send calls use the new size; chunks already queued keep the size they
            // were cut with.
            thread.execute { phones[device.address]?.mtu = mtu }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            thread.execute {
                // The write is acknowledged before its value is looked at.
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                // A non-zero CCCD value means the phone subscribed to TX.
                val subscribing = value.isNotEmpty() && value[0] != 0.toByte()
                // For example, [0x01, 0x00] subscribes, while [0x00, 0x00] or an empty value
                // unsubscribes. getOrPut records the write even if the connect callback has not
                // been handled yet.
                phones.getOrPut(device.address) { Phone(device) }.subscribed = subscribing
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            thread.execute {
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                val phone = phones.getOrPut(device.address) { Phone(device) }
                val message = phone.incoming.add(value)
                // A partial fragment returns null and waits for the rest.
                if (message != null) handle(phone, message)
            }
        }

        // Each confirmation frees the phone to send its next queued chunk. The status is not
        // checked, so the queue moves on either way.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            thread.execute {
                phones[device.address]?.let {
                    it.sending = false
                    pump(it)
                }
            }
        }
    }

    // ----- serving ---------------------------------------------------------

    private fun handle(phone: Phone, message: String) {
        // Text that is not valid JSON or not a JSON object is dropped without any reply.
        val msg = try {
            RemoteApi.json.parseToJsonElement(message).jsonObject
        } catch (_: Exception) { return }

        // A missing or unknown op is ignored.
        when ((msg["op"] as? JsonPrimitive)?.contentOrNull) {
            "hello" -> {
                // The phone opened the channel: send it the current state; the deltas follow.
                phone.subscribed = true
                // Snapshots are queued in order, before any later event for this phone.
                for (snap in RemoteApi.snapshot()) send(phone, snap)
            }

            "http" -> {
                // Without a numeric rid the request is dropped, since the reply could not be
                // matched. A missing path or body becomes an empty string.
                val rid = (msg["rid"] as? JsonPrimitive)?.intOrNull ?: return
                val path = (msg["path"] as? JsonPrimitive)?.contentOrNull ?: ""
                val body = (msg["body"] as? JsonPrimitive)?.contentOrNull ?: ""

                val route = path.substringBefore('?')
                // A malformed percent escape drops the request, like malformed JSON.
                val query = try {
                    // For example, "/queue?id=5&x" gives the route "/queue" and the query {id:
                    // "5", x: ""}. With duplicate keys, associate keeps the last value.
                    path.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
                        URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                            URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                    }
                } catch (_: IllegalArgumentException) { return }

                // Served on IO, off the radio thread.
                scope.launch(Dispatchers.IO) {
                    // A null reply from RemoteApi becomes a plain-text 404.
                    val reply = RemoteApi.request(route, query, body)
                        ?: RemoteApi.Reply(404, "text/plain", "Not found")
                    val response = buildJsonObject {
                        put("rid", rid)
                        put("status", reply.status)
                        put("type", reply.type)
                        put("text", JsonPrimitive(reply.text))
                    }
                    // Hands the reply back to the host thread, because this phone's queue is only
                    // touched there.
                    thread.execute { send(phone, response.toString()) }
                }
            }

            "ws" -> {
                // A WebSocket message, handed to RemoteApi as-is.
                val m = msg["msg"] ?: return
                // The value is serialized back to JSON text, so a string value keeps its quotes.
                RemoteApi.handleMessage(m.toString(), "bluetooth ${phone.device.address}")
            }
        }
    }

    private fun send(phone: Phone, text: String) {
        // For example, a counter of 63 becomes 64 and 0x3f, which is 0.
        phone.counter = (phone.counter + 1) and 0x3f
        // New chunks go after any already queued, so the chunks of two messages never interleave.
        phone.outgoing.addAll(BleLink.chunks(text, phone.mtu, phone.counter))
        pump(phone)
    }

    private fun pump(phone: Phone) {
        if (phone.sending || phone.outgoing.isEmpty()) return
        // After a stop the server is null and the queue is left as it is.
        val gatt = server ?: return
        val chunk = phone.outgoing.removeFirst()
        val ok = try {
            // From API 33 the call reports a status code; on older versions the deprecated call
            // returns a boolean and reads the chunk from tx.value.
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.notifyCharacteristicChanged(phone.device, tx, false, chunk) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION") tx.value = chunk
                @Suppress("DEPRECATION") gatt.notifyCharacteristicChanged(phone.device, tx, false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "can't notify ${phone.device.address}", e)
            // After an exception, every queued chunk for this phone is dropped, including the rest
            // of the current message.
            phone.outgoing.clear()
            return
        }
        if (ok) phone.sending = true
        else {
            // Not accepted: keep the chunk and try again shortly.
            phone.outgoing.addFirst(chunk)
            // The retry runs on the host thread after 20 ms, and stopNow cancels it.
            scope.launch { delay(20); pump(phone) }
        }
    }
}
