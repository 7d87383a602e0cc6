/*
 * Stands in for the device that hosts the app: Robolectric plays Android, and this file does the
 * rest of a phone's part. It points the servers the app names at the stand-in (StandIn, Routing),
 * gives the shadow ConnectivityManager a Wi-Fi network so the captive check and the gateway login
 * run, and drives the screen as a person would: tap the view showing a text, type into the field
 * with a label, go back, wait, read the visible text and take a screenshot.
 */
package standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.net.URLConnection

/** Connections opened on a network go the same way as any other, through the routing to the stand-in. */
@Implements(Network::class)
class RoutedNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

object Host {
    private val started: StandIn by lazy {
        DeviceKeyStore.install()
        StandIn.start().also { Routing.install(it.address()) }
    }

    /** The stand-in, started once per JVM and routed to; each test (a new application) first gets the seed state back. */
    val server: StandIn get() {
        val app = RuntimeEnvironment.getApplication()
        if (app !== seeded) started.reset().also { seeded = app }
        return started
    }

    private var seeded: Context? = null

    /** Starts the stand-in, joins the hotspot Wi-Fi and launches the activity as its launcher does (or with the given intent). */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null, wifi: Boolean = true): T {
        server
        val app = RuntimeEnvironment.getApplication()
        if (wifi) joinWifi(app)
        val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.name)
        return Robolectric.buildActivity(type, start).setup().get().also { pause(800) }
    }

    /** Joins the phone to the hotspot's Wi-Fi. */
    fun joinWifi(context: Context) {
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(42)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        manager.addNetwork(network, info)
        manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background work and the UI run for the given time. */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do { idle(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
        idle()
    }

    /** Waits up to the timeout for a condition, letting the UI run meanwhile. */
    fun until(timeout: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The window in front: a shown dialog, else the activity. */
    fun root(activity: Activity): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun visible(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current.visibility != View.VISIBLE) return false
            current = current.parent as? View
        }
        return true
    }

    private fun views(view: View): Sequence<View> = sequence {
        if (!visible(view)) return@sequence
        yield(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) yieldAll(views(view.getChildAt(index)))
    }

    /** The visible text of the screen, a line per view. */
    fun text(activity: Activity): String = views(root(activity)).mapNotNull { view ->
        when {
            view is EditText -> "[${view.tag ?: view.hint ?: ""}: ${view.text}]"
            view is CompoundButton -> "${if (view.isChecked) "[x]" else "[ ]"} ${view.text.ifEmpty { view.contentDescription ?: "" }}"
            view is TextView -> view.text.toString().takeIf { it.isNotBlank() }
            view.contentDescription != null && view.isClickable -> "(${view.contentDescription})"
            else -> null
        }
    }.joinToString("\n")

    fun shows(activity: Activity, value: String) = views(root(activity)).any { (it is TextView && it.text.toString().contains(value)) }

    /** Taps the view showing the text, or the nearest tappable view holding it. */
    fun tap(activity: Activity, label: String) {
        val target = views(root(activity)).firstOrNull { (it is TextView && it.text.toString() == label) || it.contentDescription?.toString() == label }
            ?: views(root(activity)).firstOrNull { it is TextView && it.text.toString().contains(label) }
            ?: error("Nothing on screen shows \"$label\".\n${text(activity)}")
        var view: View? = target
        while (view != null && !view.isClickable) view = view.parent as? View
        (view ?: target).performClick()
        idle()
    }

    /** Types into the field whose label is given. */
    fun type(activity: Activity, label: String, value: String) {
        val find = { views(root(activity)).filterIsInstance<EditText>().firstOrNull { it.tag?.toString() == label || it.hint?.toString() == label || it.contentDescription?.toString() == label } }
        until { find() != null }
        val field = find() ?: error("No field labelled \"$label\".\n${text(activity)}")
        field.setText(value)
        idle()
    }

    fun back(activity: Activity) {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { it.dismiss(); idle(); return }
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
    }

    /** Draws the window in front into a PNG file, at a phone's size. */
    fun screenshot(activity: Activity, file: File) {
        val view = root(activity)
        val width = 1080
        val height = 2200
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, width, view.measuredHeight.coerceAtLeast(1))
        val bitmap = Bitmap.createBitmap(width, view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xffffffff.toInt())
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
