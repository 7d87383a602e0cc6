/*
 * Builds the equipment screens: a paged, searchable list of equipment controls that reloads itself
 * every eight seconds, a management page for one device, and a settings dialog for that device.
 * Every server call goes through request, which adds an operations path prefix and sends the
 * vault's "identity" value. Results arrive in activity.work callbacks that build the views. Mode
 * and light changes first pass a confirmation dialog and then re-run the page that asked for them.
 * The settings dialog keeps a per-device draft of the URL and username in the vault, never the
 * password.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; views, vault, handler and status all belong to the passed activity.
 */
internal class WifiEquipment(private val activity: WifiActivity) {
  /**
   * pageNumber counts from 1. The query is URL-encoded into the request, and a new search always
   * restarts at page 1.
   */
  fun controls(pageNumber: Int = 1, query: String = "") {
    activity.page("Wi-Fi & lights", "equipment-controls")
    val filterCard = activity.card()
    val searchInput = activity.input(filterCard, "Find equipment", query)
    activity.secondary(filterCard, "Search") { controls(1, searchInput.text.toString()) }
    val listHost = activity.column(activity.body)
    val pagerHost = activity.column(activity.body)
    // Declared locally so the refresh action, the polling runnable and post-change callbacks all
    // reload the same page and query.
    fun load() {
      activity.work(
        "Updating equipment controls…",
        { request("equipment-controls?page=$pageNumber&q=${NativeApi.encode(query)}") },
      ) { response ->
        val items = response.getJSONArray("items")
        // Each card is keyed by the nested device id as a string. server_time falls back to 0 when
        // the response lacks it.
        activity.bindCards(listHost, items, { it.getJSONObject("device").getInt("id").toString() }) { row, item ->
          WifiEquipmentVisual.show(
            activity, row, item, response.optLong("server_time"), { id, value, kind ->
              change(id, value, kind) { load() }
            }, { id -> open(id) },
          )
        }
        if (items.length() == 0) activity.empty(listHost, "No equipment controls", "Try another name or model.", R.drawable.bi_router)
        // The pager is emptied on every load so that repeated polls do not stack duplicate
        // Previous or More buttons.
        pagerHost.removeAllViews()
        if (pageNumber > 1) activity.secondary(pagerHost, "Previous") { controls(pageNumber - 1, query) }
        if (response.optBoolean("more")) activity.secondary(pagerHost, "More equipment") { controls(pageNumber + 1, query) }
      }
    }
    activity.refreshAction = { load() }
    load()
    // Polling is tied to the generation captured here.
    val startedGeneration = activity.generation
    activity.handler.postDelayed(object : Runnable {
      override fun run() {
        // If the activity is in the background or its generation has changed, the runnable returns
        // without rescheduling, which ends the loop for good. Otherwise it loads and queues itself
        // again 8 seconds later.
        if (!activity.foreground || activity.generation != startedGeneration) return
        load()
        activity.handler.postDelayed(this, 8_000)
      }
    }, 8_000)
  }

  /**
   * A kind of "mode" gets mode wording; any other kind gets light wording. The endpoint is
   * "equipment-" plus kind, so change(5, "ap", "mode") posts device_id 5 and value "ap" to
   * equipment-mode.
   */
  private fun change(id: Int, value: String, kind: String, completed: () -> Unit) =
    AlertDialog.Builder(activity).setTitle(if (kind == "mode") {
      if (value == "ap") "Enable indoor Hotspot AP?" else "Use LTE only · indoor Wi-Fi off?"
    } else "Turn lights $value?").setMessage(if (kind == "mode") {
      "Only indoor broadcasting changes. LTE and the outdoor AP remain enabled."
    } else "Wi-Fi and internet access stay connected.")
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Confirm") { _, _ ->
        val body = JSONObject().put("device_id", id).put("value", value).put("confirm", "1").put("request_key", NativeApi.random())
        // completed runs before the status text is set.
        activity.work("Sending equipment request…", { request("equipment-$kind", body) }, true) { completed(); activity.status.text = "Request sent. The confirmed state updates after device read-back." }
      }.show()

  /**
   * Any stored value that fails to parse, including a cleared one, yields an empty object, so
   * callers fall back to server values.
   */
  private fun draft(key: String) = try { JSONObject(activity.vault.get(key)) } catch (_: Throwable) { JSONObject() }
  private fun saveDraft(key: String, value: JSONObject) { activity.vault.put(key, value.toString()) }
  /**
   * A cleared draft is stored as an empty string rather than removed.
   */
  private fun clearDraft(key: String) { activity.vault.put(key, "") }
  private fun request(path: String, body: JSONObject? = null): JSONObject =
    NativeApi.request("/api/native/operations/$path", activity.vault.get("identity"), body)

  /**
   * Rebuilds the management page for one device. Every success path that changes something calls
   * this again so the page shows fresh server state.
   */
  fun open(id: Int) {
    activity.page("Device management", "equipment-management")
    activity.refreshAction = { open(id) }
    activity.work("Loading device controls…", { request("equipment-management?router_id=$id") }) { response ->
      val device = response.getJSONObject("device")
      val management = response.getJSONObject("management")
      val status = activity.card()
      activity.title(status, device.getString("name"), 22f)
      activity.caption(status, device.optString("model"))
      // Portal, credential, light, radio and history sections appear only for configured devices.
      if (management.optBoolean("configured")) {
        activity.caption(status, management.getString("management_url"))
        activity.secondary(status, "Open direct device portal") { activity.external(management.getString("management_url")) }
        activity.caption(status, "Direct portals require access to the management LAN. Guest Wi-Fi blocks device administration.")
        activity.secondary(status, "View administrator credentials") {
          // Credentials are fetched only on demand, each time the button is pressed.
          activity.work("Checking credential access…", { request("equipment-credentials", JSONObject().put("device_id", id)) }) { credentials ->
            val surface = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            activity.caption(surface, "Username: ${credentials.optString("username")}")
            val password = activity.input(surface, "Password", credentials.optString("password"))
            // The password starts masked; the checkbox switches only the variation between visible
            // and hidden.
            password.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            surface.addView(CheckBox(activity).apply { text = "Show password"; setOnCheckedChangeListener { _, isChecked ->
              password.inputType = android.text.InputType.TYPE_CLASS_TEXT or if (isChecked) android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            } })
            AlertDialog.Builder(activity).setTitle("Device credentials").setView(surface).setPositiveButton("Close", null)
              .create().apply {
                // FLAG_SECURE keeps the window out of screenshots and screen recording. It is
                // added before show and again after it.
                window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // Closing the dialog empties the field and drops the password from the response
                // object.
                setOnDismissListener { password.setText(""); credentials.remove("password") }
                show(); window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // The dialog closes itself after 60 seconds if still open, which also runs the
                // clearing listener.
                password.postDelayed({ if (isShowing) dismiss() }, 60_000)
              }
          }
        }
        if (management.optInt("led_supported") == 1) {
          val lights = activity.card()
          activity.title(lights, "Indicator lights", 18f)
          activity.caption(lights, "Last confirmed: ${management.optString("led_state", "Unknown")} · ${activity.date(management.optLong("led_confirmed_at"))}")
          val bridge = management.optJSONObject("bridge")
          // last_seen is in seconds. With now at 1000 s, a last_seen of 975 shows online and 960
          // shows offline. This line appears only for the cudy-luci vendor.
          if (management.optString("vendor") == "cudy-luci") activity.caption(lights, if (bridge != null && bridge.optLong("last_seen") > System.currentTimeMillis() / 1000 - 30) "Local controller online" else "Local controller offline. Keep a management host running to control this AP.")
          listOf("on", "off").forEach { value ->
            activity.secondary(lights, "Lights $value") {
              // After success the page reloads through open(id).
              AlertDialog.Builder(activity).setTitle("Turn device lights $value?").setMessage(device.getString("name")).setNegativeButton("Cancel", null)
                .setPositiveButton("Confirm") { _, _ -> activity.work("Sending light request…", { request("equipment-lights", JSONObject().put("device_id", id).put("value", value).put("confirm", "1").put("request_key", NativeApi.random())) }, true) { open(id); activity.status.text = "Request queued for up to 30 seconds. Refresh for confirmed state." } }.show()
            }
          }
        }
        val radio = management.optJSONObject("radio")
        if (radio != null) {
          val card = activity.card(); activity.title(card, "Indoor broadcasting", 18f)
          // Any mode other than "ap" or "lte-only", including a missing one, shows "Not
          // confirmed".
          activity.caption(card, if (radio.optString("mode") == "ap") "Hotspot AP" else if (radio.optString("mode") == "lte-only") "LTE only · Wi-Fi off" else "Not confirmed")
          activity.secondary(card, "Hotspot AP") { change(id, "ap", "mode") { open(id) } }
          activity.secondary(card, "LTE only") { change(id, "lte-only", "mode") { open(id) } }
        }
        val recentActions = management.optJSONArray("actions")
        if (recentActions != null && recentActions.length() > 0) {
          activity.section("Recent light requests")
          repeat(recentActions.length()) { index ->
            val action = recentActions.getJSONObject(index)
            val card = activity.card()
            activity.title(card, "Lights ${action.getString("desired")} · ${action.getString("state")}", 16f)
            activity.caption(card, activity.date(action.optLong("created_at")))
            // The error line is shown only when last_error is present and not JSON null.
            if (!action.isNull("last_error")) activity.caption(card, action.getString("last_error"))
          }
        }
      } else activity.caption(status, "Configure the private portal and management adapter for this device.")
      // Offered whether or not the device is configured, so an unconfigured device can be set up
      // here.
      activity.secondary(status, "Management settings") { edit(id, response) }
      val gateways = response.getJSONArray("gateways")
      // Download is offered when the device is configured or when its own id is among the site's
      // gateways.
      if (management.optBoolean("configured") || (0 until gateways.length()).any { gateways.getJSONObject(it).getInt("id") == id }) {
        activity.secondary(status, "Download local controller configuration") {
          // A configured device provisions its parent gateway; otherwise the device itself is the
          // gateway.
          val gatewayId = if (management.optBoolean("configured")) management.getInt("parent_router_id") else id
          AlertDialog.Builder(activity).setTitle("Rotate local controller key?")
            .setMessage("The previous controller key will stop working. Save the new file privately on a management host.")
            .setNegativeButton("Cancel", null).setPositiveButton("Rotate & save") { _, _ ->
              activity.work("Provisioning controller…", { request("equipment-controller", JSONObject().put("device_id", gatewayId).put("name", "Site $gatewayId management controller").put("confirm", "1").put("request_key", NativeApi.random())) }, true) {
                // The saved file holds the whole response, pretty-printed with indent 2 and
                // including the token. Only after that is the token removed from the in-memory
                // object.
                activity.saveDocument("nit-equipment-controller.json", "application/json", it.toString(2).toByteArray()); it.remove("token")
              }
            }.show()
        }
      }
    }
  }

  /**
   * Shows the settings dialog, seeded from the response that open already loaded.
   */
  private fun edit(id: Int, response: JSONObject) {
    val management = response.getJSONObject("management")
    val gateways = response.getJSONArray("gateways")
    // Without at least one gateway there is nothing to pick, so the dialog is never shown.
    if (gateways.length() == 0) {
      activity.status.text = "Create an active managed gateway at this site first."
      return
    }
    val surface = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val gateway = Spinner(activity).apply {
      adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, (0 until gateways.length()).map { gateways.getJSONObject(it).getString("name") })
      contentDescription = "Managed gateway"
      // Preselects the current parent gateway, or the first gateway when none matches.
      setSelection((0 until gateways.length()).firstOrNull { gateways.getJSONObject(it).getInt("id") == management.optInt("parent_router_id") } ?: 0)
    }
    activity.caption(surface, "Gateway *"); surface.addView(gateway)
    // The order must match the spinner labels below, because the saved vendor is read by selected
    // position.
    val vendors = listOf("cudy-luci", "routeros")
    val vendor = Spinner(activity).apply {
      adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("Cudy AP / LTE", "MikroTik gateway"))
      contentDescription = "Management adapter"
      // An unknown or missing vendor gives indexOf -1, which is raised to 0 and selects cudy-luci.
      setSelection(vendors.indexOf(management.optString("vendor")).coerceAtLeast(0))
    }
    activity.caption(surface, "Adapter *"); surface.addView(vendor)
    val draft = draft("equipment-$id")
    // A saved draft URL wins over the server's management_url.
    val address = activity.input(surface, "Private device URL *", draft.optString("url", management.optString("management_url"))).apply { hint = "http://192.168.10.254" }
    val username = activity.input(surface, "Administrator username", draft.optString("username"))
    val password = activity.input(surface, "New password (blank keeps existing)").apply { inputType = 129 }
    val ledSupport = CheckBox(activity).apply { text = "Enable supported LED controls"; isChecked = management.optInt("led_supported") == 1 }
    surface.addView(ledSupport)
    activity.caption(surface, "Use a private LAN address on port 80 or 443. Passwords are never stored in form drafts.")
    // Drawn once per dialog, so repeated Save presses send the same request_key.
    val operationKey = NativeApi.random()
    val dialog = AlertDialog.Builder(activity).setTitle("Management settings").setView(surface).setNegativeButton("Cancel", null)
      .setNeutralButton("Reset draft", null).setPositiveButton("Save", null).create()
    // Any dismissal but a successful save, including Cancel, keeps only the URL and username as a
    // draft. The password is never written and its field is cleared.
    dialog.setOnDismissListener { saveDraft("equipment-$id", JSONObject().put("url", address.text.toString()).put("username", username.text.toString())); password.setText("") }
    // Setting click listeners on the buttons after show replaces the builder's null handlers.
    // Reset draft and Save therefore leave the dialog open until code dismisses it.
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
        // Reset restores the server URL, blanks the other fields and empties the stored draft. A
        // later Cancel still writes a new draft through the dismiss listener.
        AlertDialog.Builder(activity).setTitle("Clear this draft?").setNegativeButton("Cancel", null).setPositiveButton("Reset") { _, _ ->
          address.setText(management.optString("management_url")); username.setText(""); password.setText(""); clearDraft("equipment-$id")
        }.show()
      }
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // Spinner positions index straight into gateways and vendors.
        val body = JSONObject().put("request_key", operationKey).put("device_id", id)
          .put("parent_router_id", gateways.getJSONObject(gateway.selectedItemPosition).getInt("id"))
          .put("vendor", vendors[vendor.selectedItemPosition]).put("management_url", address.text.toString())
          .put("username", username.text.toString()).put("password", password.text.toString())
          .put("led_supported", if (ledSupport.isChecked) "1" else "0")
          .put("version", management.optInt("version"))
        // The dismiss listener is removed before dismissing so the draft is not rewritten. The
        // draft is then cleared, the password dropped from the body, and the page reloaded.
        activity.work("Saving equipment settings…", { request("equipment-management-save", body) }, true) { _ ->
          dialog.setOnDismissListener(null); dialog.dismiss(); clearDraft("equipment-$id"); body.remove("password"); open(id)
        }
      }
    }
    // FLAG_SECURE is added after show, once the window exists.
    dialog.show(); dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }
}
