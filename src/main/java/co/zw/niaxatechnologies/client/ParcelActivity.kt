package co.zw.niaxatechnologies.client

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

/** The delivery start: hosts the parcel screens, their road map and the account sign-in. */
class ParcelActivity : ReferenceActivity(), ParcelMapHost {
    private val parcels by lazy { ParcelScreens(this) }
    private var back: (() -> Unit)? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        homeRoute()
    }

    override fun navigation() = listOf(
        "Parcels" to { home() },
        "Send" to { parcels.send() },
        "My parcels" to { parcels.mine() },
        "Courier" to { courier() },
        "Account" to { if (vault.get("identity").isBlank()) account.signIn() else account.account() },
    )

    /** Parcels home: search with state chips, "Send a parcel" and the recent shipments. */
    private fun home() {
        if (vault.get("identity").isBlank()) return account.signIn()
        page("Parcels", "home")
        refreshAction = { home() }
        val presentation = ParcelPresentation(this)
        presentation.listHeader("", 0, { query, filter -> parcels.mine(0, query, filter) }) { parcels.send() }
        val recent = column(body)
        work("Loading parcels…", { NativeApi.parcel("mine&offset=0&search=&state=") }) { data ->
            val items = data.getJSONArray("items")
            if (items.length() == 0) empty(recent, "No deliveries yet", "Your requested deliveries will appear here.", R.drawable.bi_bag)
            else presentation.recent(recent, items) { parcels.detail(it.getString("id"), it.optString("role") == "courier") }
        }
    }

    /** The courier's side: the parcels this account carries. */
    private fun courier() {
        if (vault.get("identity").isBlank()) return account.signIn()
        page("Courier jobs", "courier")
        refreshAction = { courier() }
        work("Loading jobs…", { NativeApi.parcel("mine&offset=0&search=&state=") }) { data ->
            val items = data.getJSONArray("items").let { all -> List(all.length()) { all.getJSONObject(it) } }.filter { it.optString("role") == "courier" }
            if (items.isEmpty()) empty(body, "No courier jobs", "Parcels you carry will appear here.", R.drawable.bi_bag)
            items.forEach { item -> ParcelPresentation(this).shipment(body, item) { parcels.detail(item.getString("id"), true) } }
        }
    }

    override fun page(title: String, name: String) {
        back = null
        super.page(title, name)
    }

    override fun parcelBack(action: () -> Unit) { back = action }

    override fun parcelMap(parent: LinearLayout, height: Int): ParcelRoadMap {
        val map = MarketMapView(this)
        parent.addView(map, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)))
        row(parent).apply {
            secondary(this, "Zoom in") { map.zoomBy(1) }
            secondary(this, "Zoom out") { map.zoomBy(-1) }
        }
        return map
    }

    @Deprecated("Android compatibility")
    override fun onBackPressed() {
        back?.invoke() ?: @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun more() = account.account()
    override fun feedbackAction(): () -> Unit = { account.account() }

    override fun unauthorized() {
        vault.put("identity", "")
        account.signIn()
    }

    override fun nativeSignedIn() = homeRoute()
}
