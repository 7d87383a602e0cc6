package co.zw.niaxatechnologies.client

import android.widget.LinearLayout
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Route and weather cards for the parcel review step. No weather service is named by the app, so
 * the weather card shows the point and says that weather is not available.
 */
class ParcelConditions(private val activity: NativeActivity) {
    /** A card with the straight-line distance from lat/lon to drop_lat/drop_lon and the vehicle. */
    fun route(parent: LinearLayout, route: JSONObject, vehicle: String) {
        val card = activity.card(parent)
        activity.title(card, "Route")
        val line = activity.row(card)
        val icon = when (vehicle) { "bike" -> R.drawable.bi_bicycle; "motorcycle" -> R.drawable.bi_scooter; "car" -> R.drawable.bi_car_front; else -> R.drawable.bi_truck }
        line.addView(activity.icon(icon, "", activity.blue, 22))
        val km = distance(route.getDouble("lat"), route.getDouble("lon"), route.getDouble("drop_lat"), route.getDouble("drop_lon"))
        line.addView(activity.text(String.format(Locale.getDefault(), "%.1f km in a straight line · %s", km, vehicle.replaceFirstChar { it.uppercase() })))
        activity.caption(card, "The distance by road is usually longer.")
    }

    /** A card headed by label for the point at latitude/longitude. */
    fun weather(parent: LinearLayout, latitude: Double, longitude: Double, label: String) {
        val card = activity.card(parent)
        activity.title(card, label)
        val line = activity.row(card)
        line.addView(activity.icon(R.drawable.bi_cloud_sun, "", activity.muted, 22))
        line.addView(activity.text("Weather is not available", 14f, activity.muted))
        activity.caption(card, "%.5f, %.5f".format(Locale.US, latitude, longitude))
    }

    /** Haversine distance in km on a 6371 km sphere. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
