/*
 * Checks offline license keys against a per-device code and publishes the result through the
 * licensed StateFlow. init must run first: it caches the preferences, derives deviceCode, then
 * re-verifies any stored key. tryActivate verifies a new key, stores it and sets licensed to true.
 * verify checks an ECDSA signature over the deviceCode bytes.
 */
package io.r3al.ytkaraoke.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Offline ECDSA (SHA256withECDSA) activation. The device code is a stable
 * per-install fingerprint; a license is a base64 signature over that code,
 * verified against the embedded public key.
 */
object LicenseManager {
    private const val PREFS = "karaoke_license"
    private const val KEY_LICENSE = "license"

    private const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEz/r7e6bcHOf8VjAumE7wOHIM59yXT9//+F2N9gHt/TO1/aeUe0wOPYI8RF627DPk+32UFLU0WfRW0GzcbbGfNA=="

    private val _licensed = MutableStateFlow(false)
    val licensed: StateFlow<Boolean> = _licensed.asStateFlow()

    @Volatile private var prefs: SharedPreferences? = null

    @Volatile
    var deviceCode: String = "????-????"
        private set

    fun init(context: Context) {
        // Later calls return early, so deviceCode and the stored-key check run once per process.
        if (prefs != null) return
        val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = preferences
        // Must be set before verify runs, because the signature is checked over deviceCode.
        deviceCode = computeDeviceCode(context)
        _licensed.value = verify(preferences.getString(KEY_LICENSE, null))
    }

    /** Verifies and persists [key]; returns true if accepted. */
    fun tryActivate(key: String): Boolean {
        // Removing all whitespace lets a key pasted with spaces or line breaks still decode.
        val clean = key.replace("\\s".toRegex(), "")
        if (!verify(clean)) return false
        // Before init, prefs is null, so the key is not stored, yet licensed still becomes true.
        prefs?.edit()?.putString(KEY_LICENSE, clean)?.apply()
        _licensed.value = true
        return true
    }

    private fun computeDeviceCode(context: Context): String {
        val id = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$id:io.r3al.ytkaraoke".toByteArray())
        // The first 4 digest bytes give 8 hex digits, split as XXXX-XXXX.
        val hex = digest.take(4).joinToString("") { "%02X".format(it) }
        return "${hex.substring(0, 4)}-${hex.substring(4)}"
    }

    private fun verify(licenseB64: String?): Boolean {
        if (licenseB64.isNullOrBlank()) return false
        return try {
            val keyBytes = Base64.decode(PUBLIC_KEY_B64, Base64.NO_WRAP)
            val pub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub)
                update(deviceCode.toByteArray())
                verify(Base64.decode(licenseB64, Base64.NO_WRAP))
            }
        } catch (e: Exception) {
            false
        }
    }
}
