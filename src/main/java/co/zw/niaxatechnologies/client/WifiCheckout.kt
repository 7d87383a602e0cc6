/*
 * Builds the Wi-Fi checkout screen from one plan object: a price card with a details dialog, an
 * optional validity editor that hands the typed minutes to recalculate, then a currency selector
 * and a per-currency payment-method panel. The show function keeps the chosen currency and method
 * in local variables that its nested drawMethods closure and the selector callbacks share, so a
 * currency change rebuilds the method list and a method change rebuilds only the option panel.
 * Each option panel ends in a confirmation dialog that calls pay, and its phone and payer fields
 * are restored from and saved to activity.vault.
 */
package co.zw.niaxatechnologies.client

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

class WifiCheckout(private val activity: WifiActivity) {
    fun show(data: JSONObject, recalculate: (String) -> Unit, pay: (JSONObject, String, String) -> Unit) {
        val body = activity.body
        WifiVisual.heading(activity, body, data.getString("plan_name"))
        activity.card().also { card ->
            activity.title(card, "USD ${data.getString("base_amount")}", 27f)
            activity.caption(card, data.getString("limit_summary"))
            activity.secondary(card, "Access & validity details") {
                AlertDialog.Builder(this.activity)
                    .setTitle(data.getString("plan_name"))
                    .setMessage("${data.getString("access_policy")}\n${data.getString("limit_summary")}")
                    .setPositiveButton("Done", null).show()
            }
        }
        data.optJSONObject("duration")?.let { duration ->
            activity.card().also { card ->
                val minutes = activity.input(card, "Validity in minutes", duration.optInt("minutes").toString(), true)
                activity.secondary(card, "Update price") {
                    // toLongOrNull yields null for blank or non-numeric text, which counts as 0,
                    // so "", "abc" and "0" all set the error; "45" calls recalculate("45") with
                    // the untrimmed text.
                    if ((minutes.text.toString().toLongOrNull() ?: 0) <= 0) minutes.error = "Choose a positive duration"
                    else recalculate(minutes.text.toString())
                }
            }
        }
        val options = data.getJSONArray("options")
        // The return is needed because currencies.first() and all.first() below throw on an empty
        // list.
        if (options.length() == 0) {
            activity.empty(activity.body, "Payments unavailable",
                "No payment channel is enabled for this bundle. Contact the operator.", R.drawable.bi_credit_card)
            return
        }
        val all = (0 until options.length()).map { options.getJSONObject(it) }
        // distinct keeps first-seen order, so the currency of the first option is the default
        // selection.
        val currencies = all.map { it.getString("currency") }.distinct()
        activity.card().also { card ->
            var currency = currencies.first()
            var method = all.first()
            val methodsBox = activity.column(card)
            // Every call clears methodsBox and resets method to the first option of the current
            // currency; that list is never empty because each currency comes from some option.
            fun drawMethods() {
                methodsBox.removeAllViews()
                val methods = all.filter { it.getString("currency") == currency }
                method = methods.first()
                val optionsBox = activity.column(methodsBox)
                // With one method there is no selector, and its label caption is added after
                // optionsBox, so it appears below the option details.
                if (methods.size > 1) {
                    WifiVisual.selector(activity, methodsBox, "Payment method", methods.map { it.getString("label") }) {
                        method = methods[it]
                        // Only optionsBox is rebuilt here, leaving the method selector and its
                        // choice in place.
                        drawOption(optionsBox, method, data, pay)
                    }.also { spinner ->
                        // Move the selector's container above the option details.
                        val row = spinner.parent as View
                        methodsBox.removeView(row)
                        methodsBox.addView(row, 0)
                    }
                } else activity.caption(methodsBox, method.getString("label"))
                drawOption(optionsBox, method, data, pay)
            }
            WifiVisual.selector(activity, card, "Currency", currencies) { index ->
                currency = currencies[index]
                drawMethods()
            }.also { spinner ->
                // Move the selector's container to the top of the card.
                val row = spinner.parent as View
                card.removeView(row)
                card.addView(row, 0)
            }
            // Draws the panel for the default currency once, after the currency selector exists.
            drawMethods()
        }
    }

    private fun drawOption(
        box: LinearLayout,
        option: JSONObject,
        data: JSONObject,
        pay: (JSONObject, String, String) -> Unit,
    ) {
        // The box is rebuilt from scratch, so each call creates new fields that remember attaches
        // to.
        box.removeAllViews()
        activity.title(box, "${option.getString("currency")} ${option.getString("amount")}", 24f)
        // The phone field exists only for "mobile" options and the payer field only for "nit"
        // options; in every other case the value is null and remember does nothing.
        val phone = option.takeIf { it.getString("method") == "mobile" }
            ?.let { activity.input(box, "Mobile number *").apply { inputType = android.text.InputType.TYPE_CLASS_PHONE } }
        val payerWallet = option.takeIf { it.getString("method") == "nit" }
            ?.let { activity.input(box, "Paying NiT account (optional)").apply { hint = "Leave blank to use your own wallet" } }
        remember(phone, "phone")
        remember(payerWallet, "payer")
        activity.caption(box, when (option.getString("method")) {
            "mobile" -> "Approve the request on your phone."
            "nit" -> "Choose a wallet and approve securely in NiT Points."
            else -> "Continue to the payment provider, then return here."
        })
        activity.button(box, "Pay ${option.getString("currency")} ${option.getString("amount")}") {
            // The number is trimmed before the check, so "  077123 " (6 characters) is rejected
            // while 7 or more characters pass.
            if (phone != null && phone.text.toString().trim().length < 7) {
                phone.error = "Enter your mobile number"
                return@button
            }
            AlertDialog.Builder(activity)
                .setTitle("Confirm payment")
                .setMessage("${data.getString("plan_name")}\n${option.getString("currency")} ${option.getString("amount")}")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Pay") { _, _ -> pay(option, phone?.text?.toString()?.trim().orEmpty(), payerWallet?.text?.toString()?.trim().orEmpty()) }
                .show()
        }
    }

    /**
     * Fills the field with the value saved under [key] and saves every edit back
     * to the vault.
     */
    private fun remember(field: EditText?, key: String) {
        if (field == null) return
        // The saved text is set before the watcher is attached, so restoring it does not write
        // back to the vault.
        field.setText(activity.vault.get("wifi-checkout:$key"))
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // The key depends only on the field kind, so a phone number typed under one
                // currency or option reappears for every mobile option.
                activity.vault.put("wifi-checkout:$key", text.toString())
            }
            override fun afterTextChanged(text: Editable?) {}
        })
    }
}
