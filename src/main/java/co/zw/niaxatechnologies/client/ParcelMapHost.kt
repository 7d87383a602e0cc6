package co.zw.niaxatechnologies.client

import android.widget.LinearLayout

/** Implemented by an activity that can host parcel pages with a road map. */
interface ParcelMapHost {
    /** Registers what the host's Back does while the current parcel page is shown. */
    fun parcelBack(action: () -> Unit)

    /** Adds a map of the given height in dp to parent, or returns null when no map is available. */
    fun parcelMap(parent: LinearLayout, height: Int = 260): ParcelRoadMap?
}
