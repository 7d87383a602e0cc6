/*
 * Map contract: marker and point callbacks, recentring, and plotting points with an optional
 * encoded road.
 */
package co.zw.niaxatechnologies.client

interface ParcelRoadMap {
    var onMarker: ((Int) -> Unit)?
    var onPoint: ((Double, Double) -> Unit)?

    fun centre(lat: Double, lon: Double, zoom: Int = 14)

    fun show(points: List<MarketMapPoint>, encodedRoad: String = "")
}
