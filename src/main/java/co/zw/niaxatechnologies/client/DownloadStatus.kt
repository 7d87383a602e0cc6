/*
 * Pairs an AppDownload with its job, state, received total and optional reason.
 */
package co.zw.niaxatechnologies.client

data class DownloadStatus(
    val spec: AppDownload,
    val job: Long,
    val state: String,
    val received: Long,
    val reason: String = "",
)
