/*
 * Builds the native Wi-Fi screens from JSON payloads: greeting headings, compact labeled
 * dropdowns, the account overview card with connection state and metrics, cards for owned bundles
 * and plans for sale, and a three-step progress strip. Every builder takes the WifiActivity for
 * its view helpers, colors and dp conversion, and appends its views to the given parent. Callers
 * pass actions as lambdas, and some builders return a button so the caller can keep a handle on
 * it. Several views get string tags built from labels or the bundle's ref.
 */
package co.zw.niaxatechnologies.client

import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

internal object WifiVisual {
    /**
     * Draws a large serif bold title. The caption goes under it only when detail has non-blank
     * text, so the default empty detail adds no caption.
     */
    fun heading(
        a: WifiActivity,
        parent: LinearLayout,
        title: String,
        detail: String = "",
    ) {
        a.text(title, 25f, a.contentInk).apply {
            typeface = Typeface.create("serif", Typeface.BOLD)
            setPadding(0, a.dp(4), 0, a.dp(5))
        }.also(parent::addView)
        if (detail.isNotBlank()) a.caption(parent, detail)
    }

    /** A compact labeled selector. */
    fun selector(
        a: WifiActivity,
        parent: LinearLayout,
        label: String,
        values: List<String>,
        initial: Int = 0,
        changed: (Int) -> Unit = {},
    ): Spinner {
        val box = a.column(parent)
        a.caption(box, label)
        val spinner = Spinner(a).apply {
            contentDescription = label
            adapter = object : ArrayAdapter<String>(
                a,
                android.R.layout.simple_spinner_dropdown_item,
                values,
            ) {
                // Styles the closed spinner face: one line at 12sp, cut with an ellipsis so long
                // values fit the fixed 44dp box. The TextView check skips rows whose root view is
                // not a TextView.
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup,
                ): View = super.getView(position, convertView, parent).apply {
                    if (this is TextView) {
                        textSize = 12f
                        setTextColor(a.contentInk)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }
                }

                // Dropdown rows are a little larger and get a 44dp minimum height, matching the
                // closed box. The explicit surface background keeps the list in the screen's
                // content colors.
                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup,
                ): View = super.getDropDownView(position, convertView, parent).apply {
                    if (this is TextView) {
                        textSize = 13f
                        setTextColor(a.contentInk)
                        setBackgroundColor(a.contentSurface)
                        minHeight = a.dp(44)
                    }
                }
            }
            // Clamps initial into the valid index range. With three values, an initial of 5
            // becomes 2. With an empty list, size minus one is -1, lifted to 0, so the range is
            // 0..0 and the selection is 0.
            setSelection(initial.coerceIn(0, (values.size - 1).coerceAtLeast(0)))
            background = a.rounded(a.contentSurface, 3, a.contentLine)
        }
        box.addView(spinner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(44)))
        // Only report selections that differ from the current one.
        var selected = spinner.selectedItemPosition
        // A Spinner reports its preset position to the listener once it is laid out. Because
        // selected starts at that position, that first report is ignored. For example, with
        // initial 2 the first callback for 2 is skipped, and a later pick of 0 calls changed(0)
        // and stores 0.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                if (position != selected) {
                    selected = position
                    changed(position)
                }
            }

            // Losing the selection is ignored, so changed only ever receives real positions.
            override fun onNothingSelected(adapterView: AdapterView<*>?) = Unit
        }
        return spinner
    }

    /**
     * Only the first word of the name is used. A name without a space is used whole, and a missing
     * name gives "Hello, there."
     */
    fun overview(
        a: WifiActivity,
        parent: LinearLayout,
        data: JSONObject,
        connect: () -> Unit,
        devices: () -> Unit,
        receipts: () -> Unit,
        usage: () -> Unit,
    ) {
        val name = data.optString("name", "there")
        heading(
            a,
            parent,
            "Hello, ${name.substringBefore(' ')}.",
            "Your current Wi-Fi allowance, then everything else.",
        )

        a.card(parent).apply {
            tag = "wifi-overview"
            a.row(this).apply {
                addView(a.icon(R.drawable.bi_wifi, "Wi-Fi status", a.contentAccent, 24))
                a.column(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setPadding(a.dp(10), 0, 0, 0)
                    // Chooses one of three states. A network whose capabilities include VALIDATED
                    // shows as internet available. A network without that capability, or whose
                    // capabilities come back null, shows as joined. No network at all shows as
                    // away. The caption under the title follows the same three cases.
                    val network = NativeApi.wifiNetwork(a)
                    val active = network != null &&
                        a.getSystemService(ConnectivityManager::class.java)
                            .getNetworkCapabilities(network)
                            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                    a.title(
                        this,
                        if (active) "Internet available"
                        else if (network != null) "Wi-Fi joined" else "Away from Wi-Fi",
                        16f,
                    )
                    a.caption(
                        this,
                        if (active) "Manage or buy while you stay connected"
                        else if (network != null) "Access connects automatically with a usable bundle"
                        else "Your bundles stay saved for the next hotspot",
                    )
                }
            }

            // Three equal-weight metric columns. Missing integers read as 0. Credits use
            // Locale.ROOT so the decimal mark is always a point, so 3.5 shows as "3.50". The
            // device-limit caption reads "Online at once", but its tag keeps the original label,
            // "metric:Device limit".
            a.row(this).apply {
                listOf(
                    "Live sessions" to data.optInt("connected").toString(),
                    "Device limit" to data.optInt("device_limit").toString(),
                    "Wi-Fi credits" to "%.2f".format(Locale.ROOT, data.optDouble("credits")),
                ).forEach { (label, value) ->
                    a.column(this).apply {
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(0, a.dp(12), a.dp(5), a.dp(8))
                        a.text(value, 21f, a.contentInk).apply {
                            tag = "metric:$label"
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        }.also(::addView)
                        a.caption(
                            this,
                            if (label == "Device limit") "Online at once" else label,
                        )
                    }
                }
            }

            a.row(this).apply {
                a.button(this, "Connect now", connect)
                a.secondary(this, "Devices", devices)
            }
        }

        // Usage comes before Receipts in the shortcut row, whatever order the actions were passed
        // in.
        shortcuts(
            a,
            parent,
            listOf(
                Triple(R.drawable.bi_bar_chart, "Usage", usage),
                Triple(R.drawable.bi_credit_card, "Receipts", receipts),
            ),
        )
    }

    /**
     * Each shortcut gets an equal-width, centered column with an icon button and a small muted
     * label under it.
     */
    fun shortcuts(
        a: WifiActivity,
        parent: LinearLayout,
        items: List<Triple<Int, String, () -> Unit>>,
    ) {
        a.row(parent).apply {
            setPadding(0, a.dp(8), 0, a.dp(4))
            items.forEach { (icon, label, action) ->
                a.column(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    gravity = Gravity.CENTER
                    a.iconButton(this, icon, label, word = false, action = action)
                    a.text(label, 11f, a.contentMuted).apply { gravity = Gravity.CENTER }
                        .also(::addView)
                }
            }
        }
    }

    fun remaining(a: WifiActivity, item: JSONObject): String {
        // Without a measured balance, a zero cap means uncapped; otherwise it is not yet measured.
        return when {
            // JSONObject.isNull is also true when the key is missing. So a missing balance with
            // total_mb 0 reads "Uncapped data", while a missing balance with total_mb 500 reads
            // "Awaiting measurement".
            item.isNull("remaining_bytes") && item.optLong("total_mb") == 0L -> "Uncapped data"
            item.isNull("remaining_bytes") -> "Awaiting measurement"
            else -> a.amount(item, "remaining_bytes")
        }
    }

    /**
     * With reuse set, rows go straight into parent and no "row:" card tag is set. Otherwise a new
     * card tagged with the bundle's ref holds them. Because getString is used, a missing ref or
     * name throws instead of giving a default. Returns the details button.
     */
    fun owned(
        a: WifiActivity,
        parent: LinearLayout,
        item: JSONObject,
        reuse: Boolean = false,
        details: () -> Unit,
    ): Button {
        val box = if (reuse) parent else a.card(parent).apply {
            tag = "row:${item.getString("ref")}"
        }
        a.row(box).apply {
            a.column(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                a.title(this, item.getString("name"), 17f)
                a.caption(this, item.optString("router_name"))
            }
            val state = item.optString("state")
            // Only the exact state "Available" gets the green chip. Any other state, including an
            // empty one, is drawn muted.
            a.chip(this, state, if (state == "Available") a.green else a.muted)
        }

        // The ring is only shown for a measured balance of a capped bundle.
        a.row(box).apply {
            // Converts megabytes to bytes with decimal units, so 500 MB gives 500,000,000. This
            // puts the ring's total on the same scale as remaining_bytes.
            val total = item.optLong("total_mb") * 1_000_000L
            if (!item.isNull("remaining_bytes") && total > 0) {
                addView(
                    BalanceRing(
                        a,
                        item.optLong("remaining_bytes"),
                        total,
                        a.contentAccent,
                        a.contentLine,
                    ).apply {
                        tag = "ring:${item.getString("ref")}"
                    },
                    LinearLayout.LayoutParams(a.dp(64), a.dp(64)).apply { marginEnd = a.dp(12) },
                )
            }
            a.column(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                a.text(remaining(a, item), 23f, a.contentInk).apply {
                    tag = "balance:${item.getString("ref")}"
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }.also(::addView)
                // A missing expires_at reads as 0 before it is formatted.
                a.caption(this, "Remaining · expires ${a.date(item.optLong("expires_at"))}")
            }
        }

        // Shows the shared-user count and both speed limits on one line. A missing field reads as
        // 0 users, and a speed of 0 shows as "Unlimited".
        a.caption(
            box,
            "${item.optInt("shared_users")} online at once · " +
                "↓ ${speed(item.optLong("download_kbps"))} / " +
                "↑ ${speed(item.optLong("upload_kbps"))}",
        )
        // Adds a note only when the payload marks the balance as stale, meaning it is the last
        // saved measurement.
        if (item.optBoolean("stale")) {
            a.caption(box, "Last saved measurement · waiting for this router")
        }
        return a.secondary(box, "Bundle details", details)
    }

    /**
     * Zero kbps means no limit. Otherwise it divides by 1000 and shows one decimal in Locale.ROOT,
     * so 2500 gives "2.5 Mbps".
     */
    private fun speed(kbps: Long): String =
        if (kbps == 0L) "Unlimited" else String.format(java.util.Locale.ROOT, "%.1f Mbps", kbps / 1000.0)

    /**
     * Needs a limits object, a name and a price, because getJSONObject and getString throw when
     * these are absent. Returns the share icon button next to Choose.
     */
    fun plan(
        a: WifiActivity,
        parent: LinearLayout,
        plan: JSONObject,
        choose: () -> Unit,
        share: () -> Unit,
    ): ImageButton {
        val limits = plan.getJSONObject("limits")
        a.row(parent).apply {
            addView(a.icon(R.drawable.bi_wifi, "Wi-Fi bundle", a.contentAccent, 22))
            a.column(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(a.dp(9), 0, 0, 0)
                a.title(this, plan.getString("name"), 15f)
                // Falls back to the access label when no group is given.
                val category = plan.optString("group").ifBlank { plan.optString("access_label") }
                a.caption(this, category)
            }
        }
        // A total of 0 MB means unlimited data. Any other total is scaled to decimal bytes before
        // formatting, so 2000 MB is passed as 2,000,000,000.
        val data = if (limits.optLong("total_mb") == 0L) "Unlimited data"
            else NativeFormat.bytes(limits.optLong("total_mb") * 1_000_000)
        a.row(parent).apply {
            // The price string is shown as given, with no rounding or currency parsing.
            a.text("USD ${plan.getString("price")}", 22f, a.contentInk).apply {
                typeface = Typeface.create("serif", Typeface.BOLD)
            }.also { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
            a.caption(this, NativeFormat.duration(limits.optInt("validity_minutes")))
        }
        a.caption(parent, "$data · ${limits.optInt("shared_users")} online devices")
        a.caption(
            parent,
            "↓ ${speed(limits.optLong("download_kbps"))} / " +
                "↑ ${speed(limits.optLong("upload_kbps"))}",
        )
        a.caption(parent, plan.optString("router_name"))
        val buttons = a.row(parent)
        a.button(buttons, "Choose", choose)
        return a.iconButton(buttons, R.drawable.bi_link_45deg, "Share bundle QR", share)
    }

    /**
     * Draws Choose, Pay and Connect as equal-width numbered labels, and only index current is bold
     * and accented. For example, current 1 highlights "2  Pay". A value outside 0..2 highlights
     * none of them.
     */
    fun steps(a: WifiActivity, parent: LinearLayout, current: Int) {
        a.row(parent).apply {
            listOf("Choose", "Pay", "Connect").forEachIndexed { i, label ->
                a.text("${i + 1}  $label", 11f, if (i == current) a.contentAccent else a.contentMuted)
                    .apply {
                        setPadding(0, a.dp(8), a.dp(4), a.dp(8))
                        typeface = if (i == current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    }
                    .also { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
            }
        }
    }
}
