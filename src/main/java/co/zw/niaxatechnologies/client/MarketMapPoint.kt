/*
 * Holds one map marker: coordinates, label, marker kind and an optional stop order.
 */
package co.zw.niaxatechnologies.client

data class MarketMapPoint(val latitude: Double, val longitude: Double, val label: String, val kind: String = "dropoff", val sequence: Int? = null)
