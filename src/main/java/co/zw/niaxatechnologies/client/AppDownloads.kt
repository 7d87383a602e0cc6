/*
 * Manages installer downloads through Android's DownloadManager and checks each result before it
 * is offered for install. queue starts or reuses a job and stores one JSON record per checksum in
 * private preferences. status and all turn those records into DownloadStatus values: they read the
 * job's DownloadManager row, or, for job -1, check the saved file. completion runs when Android
 * reports a finished job. verify is the single gate: path, size, checksum, package, version and
 * signer must all match the AppDownload.
 */
package co.zw.niaxatechnologies.client

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object AppDownloads {
    private fun prefs(c: Context) = c.getSharedPreferences("nit-downloads", Context.MODE_PRIVATE)
    private fun manager(c: Context) = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Installers are stored as <sha>.apk in the app's external installers folder, so a record's
     * checksum also locates its file; this throws when external storage is unavailable.
     */
    fun file(c: Context, spec: AppDownload): File {
        val root = c.getExternalFilesDir("installers") ?: error("Installer storage is unavailable.")
        return File(root, "${spec.sha}.apk")
    }

    /**
     * Streams the file through SHA-256 in 64 KiB reads, so a large installer is never held in
     * memory whole, and returns lowercase hex with two digits per byte (0x0A becomes "0a").
     */
    fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun verify(c: Context, spec: AppDownload): File {
        val file = file(c, spec)
        // Both sides are resolved to canonical paths, so a file that only appears under the
        // expected name but resolves elsewhere fails here.
        require(file.canonicalFile == File(file.parentFile!!.canonicalFile, "${spec.sha}.apk")) {
            "Installer checksum or size does not match. Nothing was installed."
        }
        // Size is compared first, so a short or partial file fails before the whole file is
        // hashed; DownloadPolicy.reusable receives both the expected and actual size and checksum.
        require(file.isFile && file.length() == spec.bytes && DownloadPolicy.reusable(spec.bytes, file.length(), spec.sha, hash(file))) {
            "Installer checksum or size does not match. Nothing was installed."
        }
        // From Android P the signing certificates come through signingInfo, while older releases
        // fill only the signatures array, so this flag and the signer read below switch on the
        // same version check.
        val archiveFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = c.packageManager.getPackageArchiveInfo(file.absolutePath, archiveFlags)
            ?: error("This is not an Android installer.")
        val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        // The package name must equal what DownloadPolicy gives for this app, and both the numeric
        // build and the version name must equal the spec.
        require(info.packageName == DownloadPolicy.packageName(spec.app) && build == spec.build && info.versionName == spec.version) {
            "Installer package or version differs from the chosen app."
        }
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        // Every signer certificate's SHA-256, written as uppercase hex, must equal the registered
        // value; a null or empty signer list fails.
        require(
            signers != null && signers.isNotEmpty() && signers.all {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte ->
                    "%02X".format(byte)
                } == DownloadPolicy.certificate(spec.app)
            },
        ) { "Installer signer does not match the registered NiT app." }
        return file
    }

    /**
     * Synchronized on the object, so concurrent calls cannot both pass the record check and
     * enqueue two jobs for one release.
     */
    @Synchronized
    fun queue(c: Context, spec: AppDownload): DownloadStatus {
        require(spec.minimumSdk <= Build.VERSION.SDK_INT) {
            "This release needs a newer Android version."
        }
        DownloadPolicy.validate(spec.app, spec.url, spec.sha, spec.bytes, spec.build)
        val existing = record(c, spec.sha)
        if (existing != null) {
            val current = status(c, existing)
            // An active or ready download is returned unchanged, so calling queue again never
            // restarts a running job.
            if (current.state in setOf("queued", "downloading", "paused", "ready")) return current
        }
        val file = file(c, spec)
        // A file that already passes verification is reused without any network use; job -1 marks
        // a local file with no DownloadManager job, which status checks only by verifying.
        if (file.isFile && file.length() == spec.bytes && runCatching { verify(c, spec) }.isSuccess) {
            val ready = spec.json().put("job", -1).put("created_at", System.currentTimeMillis() / 1000)
            save(c, ready)
            return DownloadStatus(spec, -1, "ready", spec.bytes)
        }
        // Before a fresh download starts, any earlier job is cancelled and the leftover file is
        // deleted, so the new job writes to an empty destination.
        existing?.optLong("job")?.takeIf { it > 0 }?.let { manager(c).remove(it) }
        if (file.exists()) require(file.delete()) { "Could not remove an incomplete installer." }
        file.parentFile?.mkdirs()
        val request =
            DownloadManager.Request(Uri.parse(spec.url))
                .setTitle("${spec.title} ${spec.version}")
                .setDescription("Downloading in background · resumes after network interruptions")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(c, "installers", "${spec.sha}.apk")
                .addRequestHeader("User-Agent", "NiTClient/Android")
        val job = manager(c).enqueue(request)
        val record = spec.json().put("job", job).put("created_at", System.currentTimeMillis() / 1000)
        save(c, record)
        // The first status is queued with zero bytes; later progress comes from status reading the
        // job's row.
        return DownloadStatus(spec, job, "queued", 0)
    }

    /**
     * Records are keyed by checksum, so each release has at most one record and a new one replaces
     * it; commit writes synchronously.
     */
    private fun save(c: Context, value: JSONObject) = prefs(c).edit().putString(value.getString("sha"), value.toString()).commit()
    /**
     * A missing or malformed entry yields null instead of an exception.
     */
    private fun record(c: Context, sha: String) = runCatching { JSONObject(prefs(c).getString(sha, "").orEmpty()) }.getOrNull()

    /**
     * Returns the 30 newest records by created_at; entries that fail to parse, or whose status
     * throws, are dropped without notice.
     */
    fun all(c: Context): List<DownloadStatus> =
        prefs(c).all.values.mapNotNull { runCatching { JSONObject(it.toString()) }.getOrNull() }
            .sortedByDescending { it.optLong("created_at") }
            .take(30)
            .mapNotNull { runCatching { status(c, it) }.getOrNull() }

    fun status(c: Context, value: JSONObject): DownloadStatus {
        val spec = AppDownload.read(value)
        val job = value.optLong("job", -1)
        // Records with job -1 or any other non-positive id are judged only by verifying the saved
        // file.
        if (job <= 0) {
            return runCatching { verify(c, spec) }.fold({ DownloadStatus(spec, job, "ready", spec.bytes) }) {
                DownloadStatus(spec, job, "missing", 0, "Saved installer is missing or changed")
            }
        }
        manager(c).query(DownloadManager.Query().setFilterById(job)).use { cursor ->
            if (!cursor.moveToFirst()) {
                return runCatching { verify(c, spec) }.fold({ DownloadStatus(spec, job, "ready", spec.bytes) }) {
                    DownloadStatus(spec, job, "missing", 0, "Download was removed from Android")
                }
            }
            val code = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            return when (code) {
                DownloadManager.STATUS_PENDING -> DownloadStatus(spec, job, "queued", downloaded)
                DownloadManager.STATUS_RUNNING -> DownloadStatus(spec, job, "downloading", downloaded)
                DownloadManager.STATUS_PAUSED -> DownloadStatus(spec, job, "paused", downloaded, DownloadPolicy.reason(reason))
                // A successful download only means the bytes arrived; the file must still pass
                // verify, and verify's message becomes the failure reason.
                DownloadManager.STATUS_SUCCESSFUL -> try {
                    verify(c, spec)
                    DownloadStatus(spec, job, "ready", spec.bytes)
                } catch (e: Exception) {
                    DownloadStatus(spec, job, "failed", downloaded, e.message ?: "Installer verification failed")
                }
                else -> DownloadStatus(spec, job, "failed", downloaded, DownloadPolicy.reason(reason))
            }
        }
    }

    /**
     * Cancels the job, deletes the file, then drops the record; if the delete fails, the require
     * throws before the record is removed, so the record stays.
     */
    fun remove(c: Context, spec: AppDownload) {
        record(c, spec.sha)?.optLong("job")?.takeIf { it > 0 }?.let { manager(c).remove(it) }
        val file = file(c, spec)
        if (file.exists()) require(file.delete()) { "Could not remove this installer." }
        prefs(c).edit().remove(spec.sha).commit()
    }

    /**
     * Matches the finished job id against the stored records; unknown ids and files that fail
     * verification post no alert.
     */
    fun completion(c: Context, id: Long) {
        val record = prefs(c).all.values.mapNotNull { runCatching { JSONObject(it.toString()) }.getOrNull() }
            .firstOrNull { it.optLong("job") == id } ?: return
        val value = status(c, record)
        if (value.state != "ready") return
        NativeAlerts.post(
            c,
            "download-${value.spec.sha}",
            "${value.spec.title} is ready",
            "Open Downloads to install ${value.spec.version}; the verified file is saved on this device.",
        )
    }
}
