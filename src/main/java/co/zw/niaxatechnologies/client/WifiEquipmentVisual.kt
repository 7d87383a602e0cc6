/*
 * Renders one managed device into a layout: name, model, last confirmed light state, controller
 * status for the "cudy-luci" vendor, radio-mode and light buttons, and the newest queued command.
 * Buttons report back through change(deviceId, value, kind), with kind "mode" or "lights", and
 * through details(deviceId). The returned value is the Button from the closing "Device details"
 * action.
 */
package co.zw.niaxatechnologies.client

import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONObject

object WifiEquipmentVisual {
    fun show(
        activity: WifiActivity,
        box: LinearLayout,
        item: JSONObject,
        serverTime: Long,
        change: (Int, String, String) -> Unit,
        details: (Int) -> Unit,
    ): Button? {
        val device = item.getJSONObject("device")
        val id = device.getInt("id")
        val management = item.getJSONObject("management")
        activity.title(box, device.getString("name"), 18f)
        activity.caption(box, device.optString("model"))
        // isNull is true for a missing key as well as an explicit null, and both show "Not
        // confirmed".
        activity.caption(box, "Lights: ${
            if (management.isNull("led_state")) "Not confirmed"
            else management.optString("led_state")
        } · ${activity.date(management.optLong("led_confirmed_at"))}")
        val bridge = management.optJSONObject("bridge")
        if (management.optString("vendor") == "cudy-luci") {
            // The controller counts as online when last_seen is more than 30 below serverTime;
            // with serverTime 1000, last_seen 975 is online and 960 is offline, and a missing
            // bridge is offline.
            activity.chip(box, if (bridge?.optLong("last_seen")?.let { it > serverTime - 30 } == true)
                "Controller online" else "Controller offline")
        }
        management.optJSONObject("radio")?.let { radio ->
            activity.caption(box, when (radio.optString("mode")) {
                "ap" -> "Indoor: Hotspot AP"
                "lte-only" -> "Indoor: LTE only · Wi-Fi off"
                else -> "Indoor state not confirmed"
            })
            activity.row(box).also { row ->
                activity.secondary(row, "Hotspot AP") { change(id, "ap", "mode") }
                activity.secondary(row, "LTE only") { change(id, "lte-only", "mode") }
            }
        }
        // optInt returns 0 for a missing key, so the light buttons appear only when led_supported
        // is exactly 1.
        if (management.optInt("led_supported") == 1) {
            activity.row(box).also { row ->
                activity.secondary(row, "Lights on") { change(id, "on", "lights") }
                activity.secondary(row, "Lights off") { change(id, "off", "lights") }
            }
        }
        // Only the first entry of actions is shown, and its error line only when last_error is
        // present and not null.
        management.optJSONArray("actions")?.optJSONObject(0)?.also { command ->
            activity.caption(box, "${command.optString("desired")} · ${command.optString("state")} · ${activity.date(command.optLong("created_at"))}")
            if (!command.isNull("last_error")) activity.caption(box, command.optString("last_error"))
        }
        return activity.secondary(box, "Device details") { details(id) }
    }
}
