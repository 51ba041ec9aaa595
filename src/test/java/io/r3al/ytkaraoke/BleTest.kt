/*
 * Runs the Bluetooth remote host end to end under Robolectric. PhoneSideGattServer shadows
 * BluetoothGattServer and queues each notification the TV sends instead of transmitting it. The
 * tests call the captured BluetoothGattServerCallback directly, as a phone would. connect reports
 * a connection, an MTU of 100 and a notification subscription. write splits a message with
 * BleLink.chunks, and receive reassembles notified chunks with a BleLink.Assembler, acknowledging
 * each one. The last test checks BleLink's framing and reassembly on their own.
 */
package io.r3al.ytkaraoke

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import android.os.Looper
import android.view.View
import io.r3al.ytkaraoke.TestSupport.setLicensed
import io.r3al.ytkaraoke.TestSupport.startApp
import io.r3al.ytkaraoke.TestSupport.waitFor
import io.r3al.ytkaraoke.blelink.BleLink
import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.queue.QueueManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

/** Plays the phone's side: what the TV notifies arrives here. */
@Implements(BluetoothGattServer::class)
class PhoneSideGattServer : ShadowBluetoothGattServer() {
    /**
     * Each server that registers a callback becomes latest, so a test can tell when the host has
     * made a new one.
     */
    override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
        super.setGattServerCallback(callback)
        latest = this
    }

    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray,
    ): Int {
        // Releases a permit on held before blocking, so the test knows the host's thread is parked
        // mid-send.
        hold?.let { held.release(); it.await() }
        // Every notification is queued and reported as sent successfully.
        notified.put(value)
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        @Volatile var latest: PhoneSideGattServer? = null
        /**
         * Static and shared across tests. bluetoothOn clears it at the start of each test.
         */
        val notified = LinkedBlockingQueue<ByteArray>()
        /** While set, a notification waits for it on the host's thread; [held] counts those waiting. */
        @Volatile var hold: CountDownLatch? = null
        /**
         * Starts with no permits, so tryAcquire succeeds only after a notification has reached
         * hold.
         */
        val held = Semaphore(0)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneSideGattServer::class])
class BleTest {
    /**
     * Each test gets a fresh instance, so no half-built message carries between tests.
     */
    private val incoming = BleLink.Assembler()

    private fun BluetoothGattServerCallback.receive(phone: BluetoothDevice): String {
        while (true) {
            // Waits up to 10 seconds for each chunk and acknowledges it with onNotificationSent.
            // It loops until the assembler returns a whole message.
            val chunk = PhoneSideGattServer.notified.poll(10, TimeUnit.SECONDS) ?: error("nothing notified")
            onNotificationSent(phone, BluetoothGatt.GATT_SUCCESS)
            incoming.add(chunk)?.let { return it }
        }
    }

    private fun BluetoothGattServerCallback.write(phone: BluetoothDevice, text: String, counter: Int) {
        // The message is split for an MTU of 100 under the given counter, and each chunk is sent
        // as a write request numbered by its index.
        val rx = BluetoothGattCharacteristic(BleLink.RX, 0, 0)
        BleLink.chunks(text, 100, counter).forEachIndexed { i, chunk ->
            onCharacteristicWriteRequest(phone, i, rx, false, true, 0, chunk)
        }
    }

    private fun bluetoothOn(): BluetoothAdapter {
        val context = RuntimeEnvironment.getApplication()
        // Grants the two permissions MainActivity requests and enables the adapter before the app
        // starts. It also drops notifications left by an earlier test.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        PhoneSideGattServer.notified.clear()
        return adapter
    }

    private fun BluetoothGattServerCallback.connect(phone: BluetoothDevice) {
        onConnectionStateChange(phone, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // MTU 100 matches the size write uses to split messages.
        onMtuChanged(phone, 100)
        val cccd = BluetoothGattDescriptor(BleLink.CCCD, 0)
        // Writing the enable value to the CCCD subscribes the phone to notifications.
        onDescriptorWriteRequest(phone, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    @Test
    fun phoneTalksToTheTvOverBluetooth() {
        val adapter = bluetoothOn()
        val app = startApp()
        try {
            val activity = app.get()
            // The Bluetooth QR box is visible once the host is running.
            assertEquals(View.VISIBLE, activity.binding.bleQrBox.visibility)
            val gatt = PhoneSideGattServer.latest!!.gattServerCallback
            val phone = adapter.getRemoteDevice("00:11:22:33:44:55")
            gatt.connect(phone)

            gatt.write(phone, """{"op":"hello"}""", 1)
            // A hello is answered first with the queue state and then with the lists.
            assertTrue(gatt.receive(phone).startsWith("""{"type":"state","""))
            assertTrue(gatt.receive(phone).startsWith("""{"type":"lists","""))

            gatt.write(phone, """{"op":"http","rid":7,"path":"/activate-info"}""", 2)
            // The device is not yet licensed here. JsonPrimitive escapes this JSON into the string
            // field of the reply.
            val info = """{"deviceCode":"${LicenseManager.deviceCode}","licensed":false}"""
            assertEquals(
                """{"rid":7,"status":200,"type":"application/json","text":${kotlinx.serialization.json.JsonPrimitive(info)}}""",
                gatt.receive(phone),
            )

            // The add is sent only after licensing, and its reply must show the added song as now
            // playing.
            setLicensed(true)
            gatt.write(phone, """{"op":"ws","msg":{"type":"add","song":{"videoId":"kv0000000E5","title":"Dancing"}}}""", 3)
            assertTrue(gatt.receive(phone).startsWith("""{"type":"state","nowPlaying":{"videoId":"kv0000000E5""""))
            assertEquals("kv0000000E5", QueueManager.state.value.nowPlaying?.videoId)
        } finally {
            app.destroy()
        }
        // Waits after destroy until the shadowed server reports closed.
        waitFor("the Bluetooth host to stop") { PhoneSideGattServer.latest!!.isClosed }
    }

    @Test
    fun badRequestsAndABluetoothFlapLeaveTheHostServing() {
        val adapter = bluetoothOn()
        // Crashes on any thread are collected instead of ending the run. The previous handler is
        // restored in finally.
        val crashes = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.put(e) }
        val app = startApp()
        try {
            val before = PhoneSideGattServer.latest!!
            val phone = adapter.getRemoteDevice("00:11:22:33:44:55")
            before.gattServerCallback.connect(phone)
            // Fields of the wrong kind, and a broken percent escape, are dropped.
            before.gattServerCallback.write(phone, """{"op":{"name":"hello"}}""", 1)
            // Each message uses its own counter, 1 to 4, so the chunks of one never mix with
            // another's.
            before.gattServerCallback.write(phone, """{"op":"http","rid":{"n":2},"path":"/activate-info"}""", 2)
            before.gattServerCallback.write(phone, """{"op":"http","rid":3,"path":"/activate-info?x=%zz"}""", 3)

            // Bluetooth goes off and straight back on while the host's thread is still sending.
            val hold = CountDownLatch(1).also { PhoneSideGattServer.hold = it }
            before.gattServerCallback.write(phone, """{"op":"http","rid":4,"path":"/activate-info"}""", 4)
            // Waits until the reply to rid 4 has parked the host's thread inside the notify call.
            assertTrue(PhoneSideGattServer.held.tryAcquire(10, TimeUnit.SECONDS))
            for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
                // Off then on is broadcast while that send is still parked.
                app.get().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            }
            // Idling the main looper delivers both broadcasts.
            shadowOf(Looper.getMainLooper()).idle()
            // hold is cleared before release, so notifications after this one do not block.
            PhoneSideGattServer.hold = null
            hold.countDown()
            // Once released, the old server must close, and latest must be a different server that
            // is still open.
            waitFor("the old GATT server to close") { before.isClosed }
            val after = PhoneSideGattServer.latest!!
            assertTrue(after !== before && !after.isClosed)

            // Drops anything queued before the restart, such as the released reply.
            PhoneSideGattServer.notified.clear()
            after.gattServerCallback.connect(phone)
            after.gattServerCallback.write(phone, """{"op":"hello"}""", 5)
            assertTrue(after.gattServerCallback.receive(phone).startsWith("""{"type":"state","""))
            // None of the bad messages or the restart may have thrown on any thread.
            assertEquals(emptyList<Throwable>(), crashes.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            app.destroy()
        }
    }

    @Test
    fun bleLinkFramesAndReassemblesMessages() {
        // Incompressible text, so it spans many chunks.
        val text = (1..3000).map { "abcdefghijklmnopqrstuvwxyz0123456789"[(it * 7919 + it * it * 31) % 36] }.joinToString("")
        // An MTU of 23 limits each chunk to 20 bytes, the ATT payload left after its 3-byte
        // header.
        val small = BleLink.chunks(text, 23, 65)
        assertTrue(small.size > 1 && small.all { it.size <= 20 })
        // At MTU 600, chunks are still capped at MAX_VALUE.
        assertTrue(BleLink.chunks(text, 600, 1).all { it.size <= BleLink.MAX_VALUE })
        // Counter 65 is stored as 1, since 65 and 63 is 1.
        assertEquals(BleLink.FIRST or 1, small.first()[0].toInt() and 0xFF) // the counter keeps 6 bits
        assertEquals(BleLink.LAST or 1, small.last()[0].toInt() and 0xFF)
        // Middle chunks carry neither FIRST nor LAST, only the counter.
        assertTrue(small.drop(1).dropLast(1).all { it[0].toInt() == 1 })

        val assembler = BleLink.Assembler()
        // The assembler returns null until the last chunk arrives.
        small.dropLast(1).forEach { assertNull(assembler.add(it)) }
        assertEquals(text, assembler.add(small.last()))

        // A chunk of another message's counter drops the half-built one.
        val other = BleLink.chunks(text, 23, 2)
        // The first chunk of counter 1 is followed by the second chunk of counter 2. The rest of
        // counter 1 then yields nothing, because its start was dropped.
        assertNull(assembler.add(small[0]))
        assertNull(assembler.add(other[1]))
        small.drop(1).forEach { assertNull(assembler.add(it)) }
        // A single chunk carries both FIRST and LAST, and the assembler returns it whole after the
        // dropped messages.
        val single = BleLink.chunks("hi", 100, 3).single()
        assertEquals(BleLink.FIRST or BleLink.LAST or 3, single[0].toInt() and 0xFF)
        assertEquals("hi", assembler.add(single))
    }
}
