/*
 * Persists named strings in private shared preferences under a keystore key that is created on
 * first use. Each value is stored as a Base64 IV and Base64 AES-GCM ciphertext joined by a colon.
 * put encrypts a value, or deletes the entry when the value is empty. get reverses this, and
 * treats a missing, malformed or undecryptable entry as empty while deleting it.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Stores strings in preferences, encrypted with an AES-GCM key kept in the Android keystore. */
class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("native-sealed", Context.MODE_PRIVATE)
    private val alias = "${context.packageName}.native-session"

    /**
     * Reuses the key under the package-scoped alias, or generates one limited to GCM encryption
     * and decryption without padding, so every call after the first returns the same key.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    fun put(name: String, value: String) {
        if (value.isEmpty()) {
            prefs.edit().remove(name).apply()
            return
        }
        // The cipher chooses a fresh IV at init, and put reads it back after encryption so get can
        // rebuild the parameters.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toByteArray())
        prefs.edit()
            .putString(
                name,
                "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:" +
                    Base64.encodeToString(encrypted, Base64.NO_WRAP),
            )
            .apply()
    }

    fun removePrefix(prefix: String) {
        val edit = prefs.edit()
        // Matching names are gathered first and then removed through a single editor that is
        // applied once.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(edit::remove)
        edit.apply()
    }

    operator fun get(name: String): String {
        return try {
            // A missing name yields an empty string, which splits into one part and returns empty.
            // Base64 never produces a colon, so a well-formed entry splits into exactly two parts.
            val parts = prefs.getString(name, "")!!.split(':')
            if (parts.size != 2) return ""
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
            )
            String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
        } catch (_: Exception) {
            // Any failure, such as a key that no longer matches, drops the entry so that later
            // reads find nothing.
            prefs.edit().remove(name).apply()
            ""
        }
    }
}
