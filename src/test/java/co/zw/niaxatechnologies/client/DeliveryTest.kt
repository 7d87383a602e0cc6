/*
 * Robolectric tests drive ParcelActivity through the sign-in, send, tracking, courier,
 * saved-place, map and weather screens by tapping and typing through Host. Each test then checks
 * both what the screen shows and what the shared server recorded. Test data is written straight
 * into the server's JSON state with parcel, and results are read back with rows and stored, always
 * under a lock on the server object. Most tests start with signIn, and wait turns each
 * asynchronous step into an assertion with a time limit. The last three tests call NativeApi
 * directly for the market catalogue, documents and proof files.
 */
package co.zw.niaxatechnologies.client

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Host
import java.io.File
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Calendar
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    /**
     * A getter, so each use reads Host.server afresh rather than capturing one instance when the
     * test object is built.
     */
    private val server get() = Host.server

    private fun signIn(email: String): ParcelActivity {
        val a = Host.launch(ParcelActivity::class.java)
        Host.type(a, "Phone number or email *", email); Host.type(a, "Password *", email.substringBefore('@') + "-pass-1")
        Host.tap(a, "Sign in"); wait(a) { a.screen == "home" && Host.shows(a, "Pickup area") }
        return a
    }

    /**
     * When Host.until returns false for the 15,000 ms limit, the assertion message is the whole
     * screen text plus the status line, which shows what the activity was displaying when the step
     * timed out.
     */
    private fun wait(a: ParcelActivity, condition: () -> Boolean) = assertTrue(Host.text(a) + "\n" + a.status.text, Host.until(15_000, condition))

    /** Adds a parcel sent by Alice to the stand-in's state; returns its area (id pc-<area>, ref SD-<area>). */
    private fun parcel(state: String, area: String, courier: String? = null, position: Boolean = false): String {
        // now is in seconds, and updated_at is pushed past it by 60 plus an ever-growing counter,
        // so parcels added later sort as newer. For example, two calls in the same second with seq
        // at 0 and then 1 get now+60 and now+61.
        val now = System.currentTimeMillis() / 1000
        // The fixed handover_code is the code the courier test types to complete delivery. When no
        // courier is given, courier is stored as JSONObject.NULL, so the key is still present.
        val p = JSONObject().put("id", "pc-$area").put("ref", "SD-$area").put("sender", "u-100").put("courier", courier ?: JSONObject.NULL).put("state", state)
            .put("vehicle", "car").put("area", area).put("pickup", "1 Main St").put("destination", "9 Oak Rd").put("description", "Box")
            .put("contact", "+263771234501").put("handover_code", "12345678").put("lat", -17.796).put("lon", 31.038).put("drop_lat", -17.759).put("drop_lon", 31.092)
            .put("updated_at", now + 60 + seq++).put("events", JSONArray().put(JSONObject().put("action", "open").put("at", now)))
        // A live position is added only on request; the route test relies on it to expect a driver
        // marker besides pickup and drop-off.
        if (position) p.put("position", JSONObject().put("lat", -17.78).put("lon", 31.06).put("at", now))
        // Writes into the parcels array of the server's state in place, under the same lock that
        // rows takes.
        synchronized(server) { server.state().getJSONArray("parcels").put(p) }
        return area
    }

    /**
     * Copies the named collection into a list under the server lock. The JSONObjects in the list
     * are the stored ones, so a test that holds one and reads it later sees changes made after the
     * copy.
     */
    private fun rows(name: String) = synchronized(server) { server.state().getJSONArray(name).let { all -> (0 until all.length()).map { all.getJSONObject(it) } } }
    /**
     * Throws NoSuchElementException when no row has that id, which fails the test.
     */
    private fun stored(name: String, id: String) = rows(name).first { it.optString("id") == id }

    /**
     * Shared by every instance, because JUnit builds a new test object for each test; it keeps
     * updated_at rising across all tests in one run.
     */
    companion object { var seq = 0 }

    /**
     * True only when every given text is on screen; with no texts it is true.
     */
    private fun shows(a: ParcelActivity, vararg texts: String) = texts.all { Host.shows(a, it) }

    /**
     * Returns the last seven digits of System.nanoTime, so 81234567890 gives 4567890. This keeps
     * areas, tags and names distinct between tests that share one server state.
     */
    private fun unique() = System.nanoTime().toString().takeLast(7)

    /**
     * Depth-first list of the view and every descendant, with each parent before its children. It
     * is used to find views by tag, type or text.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the text in any shown dialog, not only the front one. */
    private fun press(label: String) {
        // Walks every dialog still showing and clicks the last matching TextView in the combined
        // list, so a label present in two dialogs resolves to the later match. It throws when no
        // shown dialog has the label.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { all(it.window!!.decorView) }.last { it is TextView && it.text.toString() == label }.performClick()
        Host.idle()
    }

    /**
     * Saves a screenshot of the current screen, then returns the first MarketMapView in the view
     * tree; it throws when no map is shown.
     */
    private fun map(a: ParcelActivity): MarketMapView {
        Host.screenshot(a, File("target/screens/delivery-map.png"))
        return all(Host.root(a)).filterIsInstance<MarketMapView>().first()
    }

    /**
     * Sends a down event, an optional move and an up event, all sharing one start time, at 0, 50
     * and 100 ms. A tap passes only x and y; a drag passes a target, and the up event lands where
     * the move ended.
     */
    private fun touch(view: View, x: Float, y: Float, toX: Float = x, toY: Float = y) {
        val at = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0))
        if (toX != x || toY != y) view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, toX, toY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_UP, toX, toY, 0))
        Host.idle()
    }

    /**
     * Sets a pin by typing coordinates instead of touching the map. Tapping label opens the
     * picker, and Use pin commits the typed latitude and longitude.
     */
    private fun pin(a: ParcelActivity, label: String, lat: String, lon: String) {
        Host.tap(a, label); Host.tap(a, "Enter coordinates"); Host.type(a, "Latitude", lat); Host.type(a, "Longitude", lon); Host.tap(a, "Use pin")
    }

    /**
     * Opens a parcel from My parcels by its area text, then waits until the detail view with its
     * timeline is shown.
     */
    private fun open(a: ParcelActivity, area: String) {
        Host.tap(a, "My parcels"); wait(a) { Host.shows(a, area) }; Host.tap(a, area); wait(a) { Host.shows(a, "Delivery timeline") }
    }

    /**
     * A collected parcel is expected on home under the in-transit block. Tapping the
     * finding-a-courier chip must land on the parcels list and request the first page filtered to
     * state=open with an empty search.
     */
    @Test
    fun homeBlocksShowRecentShipmentsAndStateChips() {
        val a = signIn("alice@example.com")
        val p = parcel("collected", "hm" + unique())
        Host.tap(a, "Refresh"); wait(a) { Host.shows(a, "SD-$p") }
        assertTrue(shows(a, "On the way", "In transit"))
        Host.tap(a, "Finding a courier"); wait(a) { a.screen == "parcels" && !a.status.text.startsWith("Loading") }
        assertTrue(server.log().last().contains("op=mine&offset=0&search=&state=open"))
    }

    /**
     * Walks the four send steps: route, package, pickup time and review. An empty field blocks
     * Next with a field error, and missing pins block it with a status message instead.
     */
    @Test
    fun sendParcelThroughTheFourSteps() {
        val a = signIn("alice@example.com")
        val tag = unique()
        Host.tap(a, "Send"); Host.tap(a, "Next")
        assertEquals("Required", (all(a.window.decorView).first { it.tag == "Pickup town or area *" } as EditText).error)
        Host.type(a, "Pickup town or area *", "Avondale"); Host.type(a, "Pickup address *", "12 King George Rd")
        Host.type(a, "Destination address *", "Borrowdale $tag"); Host.tap(a, "Next")
        assertEquals("Set the pickup and destination pins.", a.status.text.toString())
        pin(a, "Pickup pin", "-17.796", "31.038")
        pin(a, "Destination pin", "-17.759", "31.092")
        // After it is set, the destination pin is shown as coordinates with five decimals.
        assertTrue(Host.shows(a, "-17.75900, 31.09200"))
        // The draft is kept per owner: leaving and coming back keeps the typed route.
        Host.tap(a, "My parcels"); Host.tap(a, "Send")
        // The typed route survives the round trip through My parcels. The check expects field
        // contents to appear in the screen text as [label: value].
        assertTrue(Host.text(a).contains("[Destination address *: Borrowdale $tag]"))
        Host.tap(a, "Next"); Host.type(a, "Package and approximate size *", "Shoes $tag"); Host.type(a, "Handover contact *", "+263771234501")
        // Next is pressed twice: once to leave the package step and once to pass the pickup step
        // without choosing a time. The review then shows a straight-line distance with Bike as the
        // vehicle, which the booked row confirms.
        Host.tap(a, "Next"); Host.tap(a, "Next")
        assertTrue(shows(a, "Review delivery", "Shoes $tag", "km in a straight line · Bike"))
        // Request courier opens a confirmation whose Request button sends the booking; the
        // recipient code appears once it succeeds.
        Host.tap(a, "Request courier"); Host.tap(a, "Request"); wait(a) { Host.shows(a, "Recipient code") }
        // The booking is found by its unique description. drop_lat is compared as text, so -17.759
        // must be stored exactly as typed.
        val booked = rows("parcels").first { it.optString("description") == "Shoes $tag" }
        assertEquals(listOf("open", "bike", "-17.759"), listOf(booked.getString("state"), booked.getString("vehicle"), booked.get("drop_lat").toString()))
        assertTrue(Host.shows(a, booked.getString("ref")))
        // Use last pickup must refill the address and pickup pin from the booking just made.
        Host.tap(a, "Send"); Host.tap(a, "Use last pickup")
        assertTrue(Host.text(a).contains("[Pickup address *: 12 King George Rd]") && Host.shows(a, "-17.79600, 31.03800"))
    }

    @Test
    fun reviewStepShowsTheWeatherAtPickupAndDestination() {
        val a = signIn("alice@example.com")
        Host.tap(a, "Send"); Host.type(a, "Pickup town or area *", "CBD"); Host.type(a, "Pickup address *", "Pearl House")
        Host.type(a, "Destination address *", "Mount Pleasant"); pin(a, "Pickup pin", "-17.830", "31.050"); pin(a, "Destination pin", "-17.771", "31.051")
        Host.tap(a, "Next"); Host.type(a, "Package and approximate size *", "Shoes"); Host.type(a, "Handover contact *", "+263771234501")
        Host.tap(a, "Next"); Host.tap(a, "Next")
        wait(a) { shows(a, "Review delivery", "Pickup · Current weather", "26.1 °C · Overcast", "Wind 13 km/h") }
        Host.tap(a, "Weather at destination")
        wait(a) { shows(a, "Destination · Current weather", "22.8 °C · Thunderstorm", "-17.77100, 31.05100") }
        assertTrue(server.log().any { "api.open-meteo.com /v1/forecast?latitude=-17.77100&longitude=31.05100&current=temperature_2m,weather_code,wind_speed_10m" in it })
    }

    /** Chooses a day and then a time in the Pickup step's two pickers. */
    private fun pickup(a: ParcelActivity, at: Calendar) {
        // Each confirmation clicks the positive button of the latest dialog, so the date dialog
        // must be answered before the time dialog opens. Calendar.MONTH is zero-based, as
        // DatePickerDialog.updateDate expects.
        Host.tap(a, "Choose pickup time")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        Host.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        Host.idle()
    }

    /**
     * Midnight today is already past, so the first choice must be refused. Tomorrow at 10:00, with
     * seconds and milliseconds zeroed, is accepted and later stored as ready_at in whole seconds.
     */
    @Test
    fun pickupStepSchedulesAndClearsThePickupTime() {
        val a = signIn("alice@example.com")
        val tag = unique()
        Host.tap(a, "Send"); Host.type(a, "Pickup town or area *", "Avondale"); Host.type(a, "Pickup address *", "12 King George Rd")
        Host.type(a, "Destination address *", "Borrowdale"); pin(a, "Pickup pin", "-17.796", "31.038"); pin(a, "Destination pin", "-17.759", "31.092")
        Host.tap(a, "Next"); Host.type(a, "Package and approximate size *", "Tiles $tag"); Host.type(a, "Handover contact *", "+263771234501")
        Host.tap(a, "Next")
        pickup(a, Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) })
        assertEquals("Choose a pickup time within the next seven days.", a.status.text.toString())
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Formatted in the default locale with medium date and short time styles, the format the
        // screen is expected to use.
        val shown = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(tomorrow.time)
        pickup(a, tomorrow); assertTrue(Host.shows(a, shown))
        // As soon as possible clears the scheduled time from the screen, so the time is chosen
        // again before moving on.
        Host.tap(a, "As soon as possible"); assertFalse(Host.shows(a, shown))
        pickup(a, tomorrow); Host.tap(a, "Next")
        assertTrue(shows(a, "Review delivery", "Pickup time", shown))
        Host.tap(a, "Request courier"); Host.tap(a, "Request"); wait(a) { Host.shows(a, "Recipient code") }
        // timeInMillis / 1000 matches ready_at exactly only because seconds and milliseconds were
        // zeroed above.
        assertEquals(tomorrow.timeInMillis / 1000, rows("parcels").first { it.optString("description") == "Tiles $tag" }.getLong("ready_at"))
        assertTrue(Host.shows(a, "Scheduled · $shown"))
    }

    /**
     * Eleven parcels share one tag: index 0 is cancelled and the others are delivered. Each call
     * to parcel raises updated_at, so tag-10 is newest and is expected on the first page next to
     * More. tag-0, the oldest, only appears on the following page, where tag-9 is absent.
     */
    @Test
    fun myParcelsSearchFilterAndPaging() {
        val a = signIn("alice@example.com")
        val tag = "pg" + unique()
        repeat(11) { parcel(if (it == 0) "cancelled" else "delivered", "$tag-$it") }
        Host.tap(a, "My parcels"); Host.type(a, "Search by area or reference", tag); Host.tap(a, "Apply search and filter")
        wait(a) { shows(a, "$tag-10", "More") }
        assertFalse(Host.shows(a, "$tag-0"))
        Host.tap(a, "More")
        wait(a) { shows(a, "$tag-0", "Previous") && !Host.shows(a, "$tag-9") }
        // Position 5 of the Parcel status spinner is expected to be the cancelled filter, as the
        // logged query with state=cancelled confirms. Applying a filter starts again from offset
        // 0.
        all(a.window.decorView).filterIsInstance<Spinner>().first { it.contentDescription == "Parcel status" }.setSelection(5)
        Host.tap(a, "Apply search and filter"); wait(a) { Host.shows(a, "$tag-0") && !Host.shows(a, "$tag-1") }
        assertTrue(server.log().last().contains("op=mine&offset=0&search=$tag&state=cancelled"))
    }

    /**
     * An open parcel shows its recipient code and its requested event. Cancelling and confirming
     * must return to the list and mark the stored parcel cancelled.
     */
    @Test
    fun senderTracksAndCancels() {
        val a = signIn("alice@example.com")
        val p = parcel("open", "tr" + unique())
        open(a, p)
        assertTrue(shows(a, "Finding a courier", "Recipient code · 12345678", "Delivery requested"))
        Host.tap(a, "Cancel request"); Host.tap(a, "Confirm"); wait(a) { a.screen == "parcels" }
        assertEquals("cancelled", stored("parcels", "pc-$p").getString("state"))
    }

    @Test
    fun courierCollectsReleasesAndHandsOver() {
        val a = signIn("brian@example.com")
        val p = parcel("claimed", "cr" + unique(), "u-101")
        val q = parcel("claimed", "rl" + unique(), "u-101")
        Host.tap(a, "Courier"); wait(a) { Host.shows(a, "SD-$p") }; Host.tap(a, "SD-$q")
        wait(a) { Host.shows(a, "Release assignment") }; Host.tap(a, "Release assignment"); Host.tap(a, "Confirm")
        wait(a) { stored("parcels", "pc-$q").getString("state") == "open" }; Host.tap(a, "Courier")
        wait(a) { Host.shows(a, "SD-$p") }; Host.tap(a, "SD-$p"); wait(a) { Host.shows(a, "Confirm pickup") }
        // The courier's view of the parcel must not reveal the recipient code.
        assertFalse(Host.shows(a, "Recipient code"))
        Host.tap(a, "Confirm pickup"); Host.tap(a, "Confirm"); wait(a) { Host.shows(a, "Confirm handover") }
        // A four-digit code is rejected on the field before any request is sent. 87654321 has the
        // right length but differs from the parcel's 12345678, so the refusal shows on the status
        // line. Only 12345678 completes delivery.
        Host.type(a, "Recipient handover code *", "1234"); Host.tap(a, "Confirm handover")
        assertEquals("Enter the eight-digit recipient code", (all(a.window.decorView).first { it.tag == "Recipient handover code *" } as EditText).error)
        Host.type(a, "Recipient handover code *", "87654321"); Host.tap(a, "Confirm handover")
        wait(a) { a.status.text.contains("The handover code is wrong") }; Host.type(a, "Recipient handover code *", "12345678")
        Host.tap(a, "Confirm handover"); wait(a) { Host.shows(a, "Delivered") }
        assertEquals("delivered", stored("parcels", "pc-$p").getString("state"))
    }

    @Test
    fun savedPlacesAddArchiveRestoreEditAndUse() {
        val a = signIn("alice@example.com")
        val name = "A-Depot " + unique()
        Host.tap(a, "Send"); Host.tap(a, "Saved pickup place"); wait(a) { Host.shows(a, "Office") }
        assertFalse(Host.shows(a, "Old flat"))
        Host.type(a, "Search saved places", "Pearl")
        // Moves main-looper time forward 400 ms before waiting, so search work posted with a delay
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Clearing the search brings back the full list before a place is added.
        wait(a) { !shows(a, "Home", "Office") }; Host.type(a, "Search saved places", "")
        Host.tap(a, "Add a place")
        Host.type(a, "Place name *", name); Host.type(a, "Town or area *", "Msasa"); Host.type(a, "Address *", "1 Depot Rd")
        // The place form's Save is found through the shown dialogs with press.
        press("Save")
        assertTrue(Host.shows(a, "Choose the location pin before saving."))
        pin(a, "Choose location", "-20.15", "28.58")
        press("Save")
        wait(a) { Host.shows(a, name) }
        val saved = rows("places").first { it.optString("name") == name }
        assertEquals(-20.15, saved.getDouble("lat"), 1e-9)
        Host.tap(a, "Archive"); Host.tap(a, "Confirm"); wait(a) { !Host.shows(a, name) }
        // Archiving sets active to 0 on the stored row rather than removing it.
        assertEquals(0, stored("places", saved.getString("id")).getInt("active"))
        Host.tap(a, "Archived"); wait(a) { Host.shows(a, name) }; Host.tap(a, "Restore"); Host.tap(a, "Confirm")
        // After the restore, the archived list no longer shows the new place but still holds the
        // older archived one.
        wait(a) { !Host.shows(a, name) && Host.shows(a, "Old flat") }; Host.tap(a, "Active"); wait(a) { Host.shows(a, name) }
        Host.tap(a, "Edit saved place"); Host.type(a, "Town or area *", "Msasa Park")
        press("Save")
        wait(a) { Host.shows(a, "Msasa Park") }
        assertEquals("Msasa Park", stored("places", saved.getString("id")).getString("area"))
        // Using the place fills the send screen's pickup address and pin with the edited place's
        // values.
        Host.tap(a, "Use this place"); wait(a) { a.screen == "send" }
        assertTrue(Host.text(a).contains("[Pickup address *: 1 Depot Rd]") && Host.shows(a, "-20.15000, 28.58000"))
    }

    @Test
    fun pinPickerFindsAddressesAndMapTaps() {
        val a = signIn("alice@example.com")
        Host.tap(a, "Send"); Host.tap(a, "Pickup pin")
        val map = map(a)
        touch(map, map.width / 2f, map.height / 2f)
        wait(a) { Host.shows(a, "7 Bishop Gaul Ave") }; Host.tap(a, "Enter coordinates")
        assertTrue(Host.text(a), Host.text(a).contains("[Latitude: -17.825"))
        Host.tap(a, "Find address")
        assertEquals("Enter an address or landmark", (all(Host.root(a)).first { it.tag == "Search address" } as EditText).error)
        Host.type(a, "Search address", "King George"); Host.tap(a, "Find address"); wait(a) { Host.shows(a, "12 King George Rd, Avondale") }
        Host.tap(a, "12 King George Rd, Avondale"); Host.tap(a, "Use pin")
        assertTrue(Host.text(a).contains("[Pickup address *: 12 King George Rd, Avondale]") && Host.shows(a, "-17.79600, 31.03800"))
    }

    @Test
    fun nearbyCouriersInviteAndCancel() {
        val a = signIn("alice@example.com")
        val p = parcel("open", "nb" + unique())
        open(a, p)
        Host.tap(a, "Nearby couriers"); wait(a) { Host.shows(a, "Courier 1") }
        assertTrue(Host.shows(a, "km to pickup"))
        Host.tap(a, "Courier 1"); Host.tap(a, "Invite"); wait(a) { Host.shows(a, "Invitation pending") }
        assertEquals("pending", rows("offers").first { it.optString("parcel") == "pc-$p" }.getString("state"))
        Host.tap(a, "Cancel invitation"); wait(a) { !shows(a, "Invitation pending", "Courier 1") }
        // Reads the action of the last element in the parcel's events array.
        assertEquals("offer-cancelled", stored("parcels", "pc-$p").getJSONArray("events").let { it.getJSONObject(it.length() - 1).getString("action") })
    }

    @Test
    fun deliveryWeatherAndReceiverTrackingLink() {
        val a = signIn("alice@example.com")
        val p = parcel("open", "wx" + unique())
        open(a, p)
        Host.tap(a, "Delivery weather")
        // The stand-in's nearest observations: Avondale for the pickup, Borrowdale for the drop.
        wait(a) { shows(a, "Pickup · Current weather", "24.6 °C · Mainly clear", "Wind 9 km/h", "-17.75900, 31.09200", "21.3 °C · Rain") }
        // Replaces the weather data under the server lock before the refresh is requested.
        synchronized(server) { server.state().put("weather", JSONArray()) }
        Host.tap(a, "Refresh"); wait(a) { Host.shows(a, "The weather could not be loaded.") }
        assertEquals("Weather service unavailable. Retry shortly.", a.status.text.toString())
        Host.back(a)
        wait(a) { Host.shows(a, "Delivery timeline") }; Host.tap(a, "Share receiver tracking"); Host.tap(a, "Create link")
        wait(a) { shadowOf(a).peekNextStartedActivity() != null }
        val text = (shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.matches(Regex("Track your Swiftdrop parcel: https://swiftdrop.example/delivery-track.html#\\S+")))
        assertTrue(server.log().any { it.contains("op=share-tracking") && it.contains("pc-$p") })
    }

    @Test
    fun trackingDrawsRouteMapAndRoadDistance() {
        val a = signIn("alice@example.com")
        val p = parcel("claimed", "rt" + unique(), "u-101", position = true)
        open(a, p)
        assertTrue(Host.text(a), Host.text(a).contains(Regex("\\d+\\.\\d km by road · \\d+ min · Google Maps")))
        val map = map(a)
        assertEquals(listOf("pickup", "dropoff", "driver"), map.points.map { it.kind })
        assertTrue(map.parcelOverview && map.latitude in -17.796..-17.759)
        // Reading by reflection ties this check to the field name route and to its element type.
        @Suppress("UNCHECKED_CAST") val road = MarketMapView::class.java.getDeclaredField("route").apply { isAccessible = true }.get(map) as List<Pair<Double, Double>>
        assertEquals(listOf(-17.796 to 31.038, -17.759 to 31.092), road)
    }

    @Test
    fun mapPansZoomsPicksMarkersAndLoadsTiles() {
        val a = signIn("alice@example.com")
        val p = parcel("open", "mp" + unique())
        open(a, p)
        Host.tap(a, "Nearby couriers"); wait(a) { Host.shows(a, "Courier 1") }
        var map = map(a)
        val zoom = map.zoom
        Host.tap(a, "Zoom in"); Host.tap(a, "Zoom in")
        assertEquals(zoom + 2, map.zoom)
        // The map is looked up again after zooming, before its coordinates are read.
        map = map(a)
        wait(a) { server.log().any { it.contains("tile.openstreetmap.org /${zoom + 2}/") } }
        val lat = map.latitude
        // A drag from y 300 to y 500 pulls the content down, which the test expects to raise the
        // centre latitude.
        touch(map, 300f, 300f, 300f, 500f)
        assertTrue(map.latitude > lat)
        val courier = map.points[1]
        // Centre and courier are converted to map pixels at the current zoom. Their difference
        // times density is the courier's offset in screen pixels from the view centre; for
        // example, a 10-unit offset at density 2 puts the tap 20 px from the centre.
        val centre = MarketCustomerRules.mapPixel(map.latitude, map.longitude, map.zoom)
        val at = MarketCustomerRules.mapPixel(courier.latitude, courier.longitude, map.zoom)
        val density = a.resources.displayMetrics.density
        touch(map, (map.width / 2 + (at.first - centre.first) * density).toFloat(), (map.height / 2 + (at.second - centre.second) * density).toFloat())
        // Tapping the marker opens an invite prompt for that courier.
        assertTrue(Host.shows(a, "Invite Courier 1?"))
    }

    @Test
    fun expiredIdentityReturnsToSignIn() {
        val a = signIn("alice@example.com")
        a.vault.put("identity", "expired-token"); a.vault.put("identity-refresh", "")
        Host.tap(a, "My parcels"); wait(a) { a.screen == "signin" }
        assertTrue(server.requests().any { it.optString("bearer") == "expired-token" && it.optString("path") == "/delivery-api.php" })
        assertEquals("", a.vault.get("identity"))
    }

    @Test
    fun marketCatalogue() {
        Host.launch(ParcelActivity::class.java)
        val items = NativeApi.market("/apps/nit-market/catalog?search=router", authenticated = false).getJSONArray("items")
        assertEquals(listOf("Cudy LT500 router"), (0 until items.length()).map { items.getJSONObject(it).getString("name") })
    }

    @Test
    fun marketReceiptAndCertificate() {
        signIn("alice@example.com")
        val pdf = NativeApi.marketDocument("mo-1")
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text without
        // decoding errors.
        assertTrue(String(pdf, Charsets.ISO_8859_1).let { it.startsWith("%PDF") && it.contains("receipt mo-1") })
        // Lower-case hex, two digits per byte, to compare with the certificate's sha256 field;
        // negative bytes format as their unsigned two-digit value.
        val sha = MessageDigest.getInstance("SHA-256").digest(pdf).joinToString("") { "%02x".format(it) }
        assertEquals(sha, JSONObject(String(NativeApi.marketDocument("mo-1", certificate = true))).getString("sha256"))
        // mo-2 is expected to fail with an ApiFailure carrying HTTP status 409.
        assertEquals(409, runCatching { NativeApi.marketDocument("mo-2") }.exceptionOrNull().let { (it as ApiFailure).status })
    }

    @Test
    fun marketProofIsRefusedBeforeAnyRequest() {
        Host.launch(ParcelActivity::class.java)
        // Clearing the log first means any partner-proof-file entry afterwards could only come
        // from this call. The refusal must come as an IllegalArgumentException with no such
        // request logged.
        server.clearLog()
        assertTrue(runCatching { NativeApi.marketProof("/apps/nit-market/dispatch/partner-proof-file?job_id=1&proof_id=2") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(server.log().none { it.contains("partner-proof-file") })
    }
}
