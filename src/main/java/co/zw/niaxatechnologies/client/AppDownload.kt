/*
 * Models a downloadable app build and converts it to and from JSON in two shapes: a release
 * payload with long key names, parsed by release(), and a compact form written by json() and
 * parsed back by read(). Both factories take the title from DownloadPolicy.title() on the app id
 * and pass the parsed fields to DownloadPolicy.validate() before returning.
 */
package co.zw.niaxatechnologies.client

import org.json.JSONObject

data class AppDownload(
    val app: String,
    val title: String,
    val version: String,
    val build: Long,
    val url: String,
    val sha: String,
    val bytes: Long,
    val minimumSdk: Int,
) {
    /**
     * The title is not written here; read() derives it again from the app id, so these keys must
     * stay in step with read().
     */
    fun json() = JSONObject()
        .put("app", app)
        .put("title", title)
        .put("version", version)
        .put("build", build)
        .put("url", url)
        .put("sha", sha)
        .put("bytes", bytes)
        .put("sdk", minimumSdk)

    companion object {
        fun release(
            id: String,
            json: JSONObject,
        ): AppDownload {
            // A missing required key makes getString or getLong throw JSONException; only
            // minimum_sdk falls back, to 24.
            val download =
                AppDownload(
                    app = id,
                    title = DownloadPolicy.title(id),
                    version = json.getString("version"),
                    build = json.getLong("build_code"),
                    url = json.getString("download_url"),
                    sha = json.getString("sha256"),
                    bytes = json.getLong("bytes"),
                    minimumSdk = json.optInt("minimum_sdk", 24),
                )
            DownloadPolicy.validate(download.app, download.url, download.sha, download.bytes, download.build)
            return download
        }

        // Unlike release(), this has no default for "sdk", so getInt makes that key required.
        fun read(json: JSONObject): AppDownload {
            val download =
                AppDownload(
                    app = json.getString("app"),
                    title = DownloadPolicy.title(json.getString("app")),
                    version = json.getString("version"),
                    build = json.getLong("build"),
                    url = json.getString("url"),
                    sha = json.getString("sha"),
                    bytes = json.getLong("bytes"),
                    minimumSdk = json.getInt("sdk"),
                )
            DownloadPolicy.validate(download.app, download.url, download.sha, download.bytes, download.build)
            return download
        }
    }
}
