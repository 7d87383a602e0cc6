/*
 * Supplies OpenStreetMap tiles without blocking: get answers from a 4 MiB memory cache or returns
 * null, queues a fetch on two worker threads, then posts finished to the main thread so the caller
 * can ask again. A fetch prefers an unexpired cached PNG, otherwise downloads with the stored
 * ETag, and writes expiry and ETag into a JSON file beside the PNG. The pending set prevents
 * duplicate fetches of one tile, and the failed map holds back retries for a minute.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

internal object MarketTiles {
    private val workers: ExecutorService = Executors.newFixedThreadPool(2)
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val failed = ConcurrentHashMap<String, Long>()
    /**
     * Capacity is in bytes because sizeOf returns each bitmap's byteCount.
     */
    private val memory = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun get(context: Context, z: Int, x: Int, y: Int, finished: () -> Unit): Bitmap? {
        val key = "$z-$x-$y"
        memory[key]?.let { return it }
        val now = System.currentTimeMillis()
        // A tile that failed under 60 seconds ago, or one already queued so add returns false, is
        // not fetched again and the caller gets null.
        if (now - (failed[key] ?: 0L) < 60_000 || !pending.add(key)) return null
        val appContext = context.applicationContext
        workers.execute {
            try {
                fetchTile(appContext, key, z, x, y)
            } catch (_: Exception) {
                failed[key] = System.currentTimeMillis()
            } finally {
                pending.remove(key)
                // Posted after failures too, so finished runs once for every queued fetch.
                Handler(Looper.getMainLooper()).post(finished)
            }
        }
        return null
    }

    private fun fetchTile(context: Context, key: String, z: Int, x: Int, y: Int) {
        val directory = File(context.cacheDir, "market-map-tiles").apply { mkdirs() }
        val file = File(directory, "$key.png")
        val meta = File(directory, "$key.json"); val cached = runCatching { JSONObject(meta.readText()) }.getOrElse { JSONObject() }
        // Missing or unreadable metadata gives an empty object whose expires reads as 0, which
        // forces a network request.
        var bytes = if (file.isFile && cached.optLong("expires") > System.currentTimeMillis()) file.readBytes() else null
        if (bytes == null) {
            val connection = URL("https://tile.openstreetmap.org/$z/$x/$y.png").openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false; connection.connectTimeout = 7000; connection.readTimeout = 10000
                connection.setRequestProperty("User-Agent", "NiT-hotspot/3.0.1 (+https://market.example/; Android)")
                if (cached.optString("etag").isNotEmpty()) connection.setRequestProperty("If-None-Match", cached.getString("etag"))
                // A 304 reuses the existing file; if that file is gone, the require below fails on
                // the 304 and the tile is marked failed.
                if (connection.responseCode == 304 && file.isFile) bytes = file.readBytes()
                else {
                    require(connection.responseCode == 200 && connection.contentType.orEmpty().startsWith("image/"))
                    val output = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            // Stops once the body would pass 256 KiB; the require throws and the
                            // catch in get records a failure.
                            require(output.size() + read <= 256 * 1024); output.write(buffer, 0, read)
                        }
                    }
                    bytes = output.toByteArray(); require(bytes.size <= 256 * 1024); file.writeBytes(bytes)
                }
                // Uses the server's max-age in seconds, else 604800 (seven days); max-age=86400
                // keeps the file valid for one more day.
                val maxAge = Regex("max-age=(\\d+)").find(connection.getHeaderField("Cache-Control").orEmpty())?.groupValues?.get(1)?.toLongOrNull() ?: 604800
                // Keeps the earlier ETag when the response sends none, so later requests can still
                // revalidate.
                meta.writeText(JSONObject().put("expires", System.currentTimeMillis() + maxAge * 1000).put("etag", connection.getHeaderField("ETag") ?: cached.optString("etag")).toString())
            } finally { connection.disconnect() }
        }
        // Bytes that fail to decode are not put in memory, so later get calls queue another fetch.
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.let { bitmap -> memory.put(key, bitmap) } }
        prune(directory)
    }

    // Keeps at most the 400 most recent tiles within 64 MiB on disk.
    private fun prune(directory: File) {
        val files = directory.listFiles() ?: return; var size = 0L
        files.filter { it.extension == "png" }.sortedByDescending { it.lastModified() }.forEachIndexed { index, file ->
            size += file.length()
            if (index >= 400 || size > 64L * 1024 * 1024) { file.delete(); File(directory, "${file.nameWithoutExtension}.json").delete() }
        }
    }
}
