/*
 * Produces a visiting order for up to twelve stops in which no drop-off comes before its parcel's
 * pickup. The distance matrix uses index 0 for the starting point and index i+1 for stops[i]. The
 * greedy branch keeps walking to the nearest allowed unvisited stop. The exact branch runs a
 * dynamic program over subsets of visited stops, then walks back through the recorded
 * predecessors. Both branches return an empty list when infinite distances leave no finite route.
 */
package co.zw.niaxatechnologies.client

/** Orders stops so every parcel is picked up before its drop-off, greedily or by exact search. */
object StopOrder {
    data class Point(val lat: Double, val lon: Double)
    data class Stop(val parcel: String, val point: Point, val pickup: Boolean)

    fun arrange(
        stops: List<Stop>,
        shortest: Boolean,
        meters: Array<DoubleArray>,
    ): List<Stop> {
        if (stops.isEmpty()) return emptyList()
        /**
         * The cap keeps the exact tables at most 4096 masks by 12 stops, and the extra matrix row
         * and column stand for the start.
         */
        require(stops.size <= 12 && meters.size == stops.size + 1)
        require(meters.all { it.size == meters.size })
        // Bit of the pickup stop that must come before each drop-off, or 0.
        val prerequisite = stops.map { stop ->
            val pickup = stops.indexOfFirst { it.parcel == stop.parcel && it.pickup }
            // For stops [A pickup, A drop-off] this gives [0, 1]. A drop-off with no matching
            // pickup gets 0 and may go anywhere, and with duplicate pickups only the first one
            // counts.
            if (!stop.pickup && pickup >= 0) 1 shl pickup else 0
        }
        val full = 1 shl stops.size
        if (!shortest) {
            var mask = 0
            var current = 0
            return List(stops.size) {
                // Candidates are unvisited stops whose required pickup bit is already set in mask,
                // and minBy sends ties to the lowest index.
                val next = stops.indices.filter { index ->
                    mask and (1 shl index) == 0 &&
                        prerequisite[index].let { wanted -> mask and wanted == wanted }
                }.minBy { index -> meters[current][index + 1] }
                // This return exits arrange itself, because the List builder is inline.
                if (!meters[current][next + 1].isFinite()) return emptyList()
                current = next + 1
                mask = mask or (1 shl next)
                stops[next]
            }
        }
        /**
         * cost[mask][j] is the shortest distance from the start that visits exactly the stops in
         * mask and ends at stop j. previous holds the stop before j, or -1 when j was first.
         */
        val cost = Array(full) { DoubleArray(stops.size) { Double.POSITIVE_INFINITY } }
        val previous = Array(full) { IntArray(stops.size) { -1 } }
        stops.indices.forEach { index ->
            if (prerequisite[index] == 0) cost[1 shl index][index] = meters[0][index + 1]
        }
        /**
         * Ascending order works because every transition adds a bit, so a mask is final before it
         * is extended; the full mask has nothing left to add.
         */
        for (mask in 1 until full - 1) {
            stops.indices.forEach { current ->
                if (!cost[mask][current].isFinite()) return@forEach
                stops.indices.forEach next@{ next ->
                    if (mask and (1 shl next) != 0) return@next
                    if (prerequisite[next] and mask != prerequisite[next]) return@next
                    val value = cost[mask][current] + meters[current + 1][next + 1]
                    val destination = mask or (1 shl next)
                    if (value < cost[destination][next]) {
                        cost[destination][next] = value
                        previous[destination][next] = current
                    }
                }
            }
        }
        var last = stops.indices.minBy { cost[full - 1][it] }
        if (!cost[full - 1][last].isFinite()) return emptyList()
        val reversed = mutableListOf<Stop>()
        var mask = full - 1
        /**
         * The walk clears each stop's bit to recover the earlier mask and stops after the first
         * stop, whose predecessor is -1.
         */
        while (last >= 0) {
            reversed += stops[last]
            val back = previous[mask][last]
            mask = mask xor (1 shl last)
            last = back
        }
        return reversed.asReversed()
    }
}
