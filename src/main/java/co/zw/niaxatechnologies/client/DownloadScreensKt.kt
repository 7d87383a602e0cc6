package co.zw.niaxatechnologies.client

/**
 * Extension entry point so the activity can open the downloads screen directly.
 */
internal fun NativeActivity.downloads() = DownloadScreens.show(this)
