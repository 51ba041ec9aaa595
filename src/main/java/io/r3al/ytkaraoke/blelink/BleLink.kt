package io.r3al.ytkaraoke.blelink

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Shared constants + the framing protocol for the BLE link.
 * Wire format: gzip(text) → chunks with a 1-byte header:
 *   bit7 = FIRST chunk of a message, bit6 = LAST chunk, bits0-5 = message counter.
 */
object BleLink {
    val SERVICE: UUID = UUID.fromString("7e540001-2f7e-4df6-9997-e68324fff12c")
    val RX: UUID = UUID.fromString("7e540002-2f7e-4df6-9997-e68324fff12c")
    val TX: UUID = UUID.fromString("7e540003-2f7e-4df6-9997-e68324fff12c")

    /** Standard Client Characteristic Configuration Descriptor (enables notifications). */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Manufacturer id (0xFFFF = reserved/test). */
    const val MANUFACTURER = 0xFFFF

    /** MTU to request. */
    const val WANTED_MTU = 517

    const val FIRST = 0x80
    const val LAST = 0x40
    private const val COUNTER = 0x3F

    /** Largest attribute value; caps the size of a single chunk. */
    const val MAX_VALUE = 512

    fun codeBytes(code: String): ByteArray =
        code.filter { it.isLetterOrDigit() }
            .uppercase()
            .windowed(2, 2)
            .map { it.toInt(16).toByte() }
            .toByteArray()

    /** 4 bytes → "XXXX-XXXX"; null unless exactly 4 bytes are given. */
    fun codeOf(bytes: ByteArray?): String? =
        if (bytes != null && bytes.size == 4)
            bytes.joinToString("") { "%02X".format(it) }.let { "${it.take(4)}-${it.drop(4)}" }
        else null

    fun gzip(text: String): ByteArray =
        ByteArrayOutputStream().also { os ->
            GZIPOutputStream(os).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }.toByteArray()

    fun gunzip(bytes: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }.toString(Charsets.UTF_8)

    /**
     * Split [text] into flag-tagged chunks for a link with the given [mtu]
     * (ATT header is 3 bytes, and each chunk begins with a flag byte, so each
     * carries at most min(mtu - 3, MAX_VALUE) - 1 bytes of data).
     */
    fun chunks(text: String, mtu: Int, counter: Int): List<ByteArray> {
        val gz = gzip(text)
        val payload = (minOf(mtu - 3, MAX_VALUE) - 1).coerceAtLeast(1)
        val n = maxOf(1, (gz.size + payload - 1) / payload)
        return (0 until n).map { i ->
            val body = gz.copyOfRange(i * payload, minOf(gz.size, (i + 1) * payload))
            var flag = counter and COUNTER
            if (i == 0) flag = flag or FIRST
            if (i == n - 1) flag = flag or LAST
            byteArrayOf(flag.toByte()) + body
        }
    }

    /** Reassembles chunks into the original text (null until a LAST chunk). */
    class Assembler {
        private val buf = java.io.ByteArrayOutputStream()
        private var counter = -1

        fun add(chunk: ByteArray): String? {
            if (chunk.isEmpty()) return null
            val flag = chunk[0].toInt()
            val id = flag and COUNTER
            if (flag and FIRST != 0) { buf.reset(); counter = id }
            else if (id != counter) { buf.reset(); counter = -1; return null }
            if (counter < 0) return null
            buf.write(chunk, 1, chunk.size - 1)
            if (flag and LAST == 0) return null
            counter = -1
            return try {
                gunzip(buf.toByteArray())
            } catch (e: Exception) {
                null
            } finally {
                buf.reset()
            }
        }
    }
}
