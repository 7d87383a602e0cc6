package co.zw.niaxatechnologies.client

import android.widget.LinearLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Route and weather cards for the parcel screens. The weather card loads the current temperature,
 * WMO weather code and wind at its point from Open-Meteo's forecast service, which needs no key.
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

    /**
     * A card headed by label for the point at latitude/longitude, filled in the background with the
     * current weather there. On failure the status line shows the error and the card says so.
     */
    fun weather(parent: LinearLayout, latitude: Double, longitude: Double, label: String) {
        val card = activity.card(parent)
        activity.title(card, label)
        val line = activity.row(card)
        line.addView(activity.icon(R.drawable.bi_cloud_sun, "", activity.muted, 22))
        val words = activity.column(line)
        val state = activity.text("Loading weather…", 14f, activity.muted).also(words::addView)
        activity.caption(card, "%.5f, %.5f".format(Locale.US, latitude, longitude))
        activity.work("Loading weather…", {
            runCatching { current(latitude, longitude) }.onFailure { activity.runOnUiThread { state.text = "The weather could not be loaded." } }.getOrThrow()
        }) { now ->
            state.text = String.format(Locale.getDefault(), "%.1f °C · %s", now.getDouble("temperature_2m"), condition(now.getInt("weather_code")))
            state.setTextColor(activity.ink)
            activity.caption(words, String.format(Locale.getDefault(), "Wind %.0f km/h", now.getDouble("wind_speed_10m")))
        }
    }

    /** Open-Meteo's current conditions at the point; a refused request carries the service's reason. */
    private fun current(latitude: Double, longitude: Double): JSONObject {
        val url = "https://api.open-meteo.com/v1/forecast?latitude=%.5f&longitude=%.5f&current=temperature_2m,weather_code,wind_speed_10m".format(Locale.US, latitude, longitude)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            val status = connection.responseCode
            val text = (if (status == 200) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val data = runCatching { JSONObject(text) }.getOrNull() ?: throw ApiFailure(503, "Weather service unavailable. Retry shortly.")
            if (status != 200) throw ApiFailure(status, data.optString("reason").ifBlank { "Weather service unavailable. Retry shortly." })
            return data.getJSONObject("current")
        } finally { connection.disconnect() }
    }

    /** The WMO weather code in plain words, grouped by code range. */
    private fun condition(code: Int) = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Rain showers"
        85, 86 -> "Snow showers"
        95 -> "Thunderstorm"
        96, 99 -> "Thunderstorm with hail"
        else -> "Weather code $code"
    }

    /** Haversine distance in km on a 6371 km sphere. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
