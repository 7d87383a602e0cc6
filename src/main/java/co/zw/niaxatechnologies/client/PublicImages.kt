/*
 * Loads images into ImageViews from a fixed set of HTTPS hosts through three caches: an in-memory
 * LRU, in-flight futures that merge concurrent loads of one address, and a file cache limited by
 * size and age. bind checks the address, serves memory hits at once, and otherwise hands the work
 * to a two-thread pool. load reads or downloads the bytes, prunes the file cache and decodes a
 * downsampled bitmap. Results are posted on the main looper and applied only if the view still
 * expects that address.
 */
package co.zw.niaxatechnologies.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object PublicImages {
    private val workers = Executors.newFixedThreadPool(2)
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Maps each address to the load in progress, so a second request waits on it instead of
     * downloading again.
     */
    private val flights = ConcurrentHashMap<String, CompletableFuture<Bitmap?>>()
    /**
     * Capacity is counted in bitmap bytes, 6 MiB in total, not in entries.
     */
    private val memory = object : LruCache<String, Bitmap>(6 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun bind(view: ImageView, address: String) {
        val uri = runCatching { URI(address) }.getOrNull() ?: return
        // Any address that is not https on a listed host with no user info and the default port is
        // ignored, and the view is left unchanged.
        if (uri.scheme != "https" || uri.host !in setOf("hotspot.portal.example", "portal.example") ||
            uri.userInfo != null || uri.port !in intArrayOf(-1, 443)
        ) return
        // Keyed tag recording which address the view currently expects
        view.setTag(IMAGE_TAG, address)
        memory[address]?.let { view.setImageBitmap(it); return }
        val appContext = view.context.applicationContext
        workers.execute {
            val future = CompletableFuture<Bitmap?>()
            // Whoever inserts first does the load; later callers wait up to 20 seconds on that
            // future, and a timeout or failure gives null.
            val existing = flights.putIfAbsent(address, future)
            val bitmap = if (existing != null) {
                runCatching { existing.get(20, TimeUnit.SECONDS) }.getOrNull()
            } else {
                try {
                    load(appContext, address).also(future::complete)
                } catch (_: Exception) {
                    // Completing with null on failure releases waiters at once instead of leaving
                    // them to time out.
                    null.also(future::complete)
                } finally {
                    // The two-argument remove clears only this call's own entry.
                    flights.remove(address, future)
                }
            }
            if (bitmap != null) {
                memory.put(address, bitmap)
                // A reused view whose tag now names another address keeps its current image.
                ui.post { if (view.getTag(IMAGE_TAG) == address) view.setImageBitmap(bitmap) }
            }
        }
    }

    private fun load(context: Context, address: String): Bitmap? {
        val directory = File(context.cacheDir, "public-images").apply { mkdirs() }
        val file = File(directory, MessageDigest.getInstance("SHA-256").digest(address.toByteArray()).joinToString("") { "".format(it) })
        // A cached file is used only if it is under 3 MiB and was modified within the last seven
        // days; otherwise the image is downloaded again.
        val bytes = if (file.isFile && file.length() < 3 * 1024 * 1024L &&
            System.currentTimeMillis() - file.lastModified() < 7 * 24 * 60 * 60_000L
        ) {
            file.readBytes()
        } else {
            val connection = URL(address).openConnection() as HttpURLConnection
            try {
                // With redirects off, a redirect status is not 200 and so yields null.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 7000
                connection.readTimeout = 10000
                connection.setRequestProperty("User-Agent", "HotspotClient/Android")
                if (connection.responseCode != 200 || connection.contentType?.startsWith("image/") != true) return null
                val data = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Exceeding 3 MiB throws, bind turns that into a null result, and no file
                        // is written.
                        if (output.size() + read > 3 * 1024 * 1024) throw IOException("Image too large")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                file.writeBytes(data)
                var total = 0L
                // Files are walked newest first with a running total over every file seen; the
                // 101st file, and the first one that pushes the total past 24 MiB, are deleted
                // along with all older ones.
                directory.listFiles()?.sortedByDescending { it.lastModified() }
                    ?.forEachIndexed { index, cached ->
                        total += cached.length()
                        if (index >= 100 || total > 24 * 1024 * 1024L) cached.delete()
                    }
                data
            } finally {
                connection.disconnect()
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample doubles until both sides fit within 1000 pixels; a 3000x2000 image gives
        // 1500x1000 at 2, which is still too wide, then 750x500 at 4.
        while (bounds.outWidth / sample > 1000 || bounds.outHeight / sample > 1000) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
