package co.zw.niaxatechnologies.client

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Offline copies of JSON responses, one file per owner and path under directory. File names are
 * "<sha-256 of owner>-<sha-256 of path>.json", so neither tokens nor queries appear on disk and
 * one owner's files are found by prefix. Every call holds one lock; writes go to a temporary file
 * that is then renamed over the entry.
 */
class NativeCache(private val directory: File) {
    private val lock = Any()

    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun file(owner: String, path: String) = File(directory, hash(owner) + "-" + hash(path) + ".json")
    private fun entries() = directory.listFiles { file -> file.name.endsWith(".json") }.orEmpty()

    private fun write(file: File, entry: JSONObject) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Could not create the offline cache.")
        val temporary = File(directory, file.name + ".tmp")
        temporary.writeText(entry.toString())
        if (!temporary.renameTo(file)) { temporary.delete(); throw IOException("Could not save offline content.") }
    }

    /**
     * Returns a new copy of the entry saved less than ttlSeconds ago, or null. With fresh, entries
     * marked by stale() also miss; the one-day fallback reads still find them.
     */
    fun get(owner: String, path: String, ttlSeconds: Long, fresh: Boolean = false): JSONObject? = synchronized(lock) {
        val file = file(owner, path)
        if (!file.isFile) return null
        val entry = runCatching { JSONObject(file.readText()) }.getOrNull()
        // A damaged entry is dropped rather than read again.
        if (entry == null || !entry.has("value")) { file.delete(); return null }
        val age = System.currentTimeMillis() - entry.optLong("at")
        if (age < 0 || age >= ttlSeconds * 1000 || (fresh && entry.optBoolean("stale"))) return null
        entry.optJSONObject("value")?.let { JSONObject(it.toString()) }
    }

    /** Saves a copy of value, replacing the earlier entry for owner and path. */
    fun put(owner: String, path: String, value: JSONObject) = synchronized(lock) {
        write(file(owner, path), JSONObject().put("at", System.currentTimeMillis()).put("value", JSONObject(value.toString())))
    }

    /** Removes every entry, or only those of owner. */
    fun clear(owner: String? = null) = synchronized(lock) {
        val prefix = owner?.let { hash(it) + "-" }
        entries().filter { prefix == null || it.name.startsWith(prefix) }.forEach { it.delete() }
    }

    /** Marks every entry as due for a refresh, keeping it for offline fallback. */
    fun stale() = synchronized(lock) {
        entries().forEach { file ->
            runCatching { write(file, JSONObject(file.readText()).put("stale", true)) }
        }
    }
}
