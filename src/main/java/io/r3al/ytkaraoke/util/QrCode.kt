package io.r3al.ytkaraoke.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Renders a QR code for [text] as a Bitmap of [size] pixels, using the ZXing QR writer. */
object QrCode {
    fun bitmap(text: String, size: Int): Bitmap {
        // Only the requested size by size area is read below.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            // Row-major indexing: with size 200, pixel (3, 2) is index 403.
            val row = y * size
            for (x in 0 until size) {
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        // Black and white need no alpha, so RGB_565 suffices.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    }
}
