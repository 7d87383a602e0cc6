/*
 * Stands in for the phone's geocoding service behind android.location.Geocoder (a device service
 * that asks an online geocoder). Names and coordinates are looked up in the stand-in's places
 * data: a search matches a place's name, area or address; a reverse lookup gives the nearest place
 * within 2 km. Registered as a Robolectric shadow in src/test/resources/robolectric.properties.
 */
package standin

import android.location.Address
import android.location.Geocoder
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class PlacesGeocoder {
    private fun places(): List<JSONObject> = synchronized(Host.server) { Host.server.state().optJSONArray("places")?.let { all -> List(all.length()) { all.getJSONObject(it) } }.orEmpty() }

    private fun address(place: JSONObject) = Address(Locale.getDefault()).apply {
        latitude = place.getDouble("lat"); longitude = place.getDouble("lon")
        featureName = place.optString("name"); locality = place.optString("area"); setAddressLine(0, place.optString("address"))
    }

    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = places()
        .filter { "${it.optString("name")} ${it.optString("area")} ${it.optString("address")}".contains(name.trim(), ignoreCase = true) }
        .distinctBy { it.optString("address") }.take(max).map(::address)

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> = places()
        .map { it to standin.Delivery.km(latitude, longitude, it.getDouble("lat"), it.getDouble("lon")) }
        .filter { it.second <= 2.0 }.sortedBy { it.second }.take(max).map { address(it.first) }

    companion object {
        @JvmStatic @Implementation
        fun isPresent() = true
    }
}
