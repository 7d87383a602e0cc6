/*
 * Adds a unit picker beside a numeric field so a quantity can be typed in a convenient unit while
 * the original field, now hidden, keeps the value in base units. attach chooses a unit table from
 * the field's label and adds an amount box and a spinner. Edits in the amount box go through
 * canonical into the hidden field, and changes to the hidden field or the unit are converted back
 * for display. A shared updating flag stops the text watchers from echoing into each other.
 */
package co.zw.niaxatechnologies.client

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import java.math.BigDecimal
import java.math.RoundingMode

object QuantityInputs {
    /**
     * Multiplies the typed amount by numerator/denominator to get base units. Any failure inside
     * runCatching gives null: a non-positive ratio, unparsable text, an inexact quotient, a
     * negative result, or too many decimals. Example: "1.5" hours on a minutes field (60/1) gives
     * "90". With decimalBase, "250" MB on a GB field (1/1000) gives "0.25". Integer bases reject
     * any fraction.
     */
    internal fun canonical(value: String, numerator: Long, denominator: Long, decimalBase: Boolean = false): String? = runCatching {
        require(numerator > 0 && denominator > 0)
        val number = value.toBigDecimalOrNull() ?: return null
        // divide has no rounding mode, so a non-terminating quotient such as 1/3 throws and
        // becomes null.
        val exact = number.multiply(numerator.toBigDecimal()).divide(denominator.toBigDecimal()).stripTrailingZeros()
        require(exact.signum() >= 0)
        if (decimalBase) { require(exact.scale() <= 3); exact.toPlainString() } else exact.toBigIntegerExact().toString()
    }.getOrNull()

    fun attach(activity: NativeActivity, parent: LinearLayout, canonical: EditText, label: String) {
        val text = label.lowercase()
        // Money fields never get a unit picker.
        if (Regex("usd|price|charge|discount").containsMatchIn(text)) return
        // These labels accept base values with up to three decimal places; all others must come
        // out as whole base units.
        val decimal = Regex("provider allowance|before metering|\\bgb\\b").containsMatchIn(text)
        // Each pair gives base units per displayed unit as numerator to denominator. The first
        // matching pattern wins, so a label naming both GB and MB uses the GB table. A label
        // matching none is left unchanged.
        val units: LinkedHashMap<String, Pair<Long, Long>> = when {
            Regex("\\bgb\\b").containsMatchIn(text) -> linkedMapOf(
                "MB" to (1L to 1000L), "GB" to (1L to 1L),
            )
            Regex("\\b(kbps)\\b").containsMatchIn(text) -> linkedMapOf(
                "kbps" to (1L to 1L), "Mbps" to (1000L to 1L),
            )
            Regex("\\bmb\\b").containsMatchIn(text) -> linkedMapOf(
                "MB" to (1L to 1L), "GB" to (1000L to 1L),
            )
            Regex("\\bminutes?\\b").containsMatchIn(text) -> linkedMapOf(
                "Minutes" to (1L to 1L), "Hours" to (60L to 1L), "Days" to (1440L to 1L),
            )
            Regex("\\bseconds?\\b").containsMatchIn(text) -> linkedMapOf(
                "Seconds" to (1L to 1L), "Minutes" to (60L to 1L), "Hours" to (3600L to 1L),
                "Days" to (86400L to 1L),
            )
            Regex("\\bhours?\\b").containsMatchIn(text) -> linkedMapOf(
                "Minutes" to (1L to 60L), "Hours" to (1L to 1L), "Days" to (24L to 1L),
            )
            Regex("\\bdays?\\b").containsMatchIn(text) -> linkedMapOf(
                "Minutes" to (1L to 1440L), "Hours" to (1L to 24L), "Days" to (1L to 1L),
            )
            else -> return
        }
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        parent.addView(row)
        val amount = EditText(activity)
        amount.textSize = 16f
        amount.setTextColor(activity.ink)
        amount.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        amount.contentDescription = "$label amount"
        amount.minHeight = activity.dp(50)
        row.addView(amount, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val choices = units.keys.toList()
        val unit = Spinner(activity)
        unit.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, choices)
        unit.contentDescription = "$label unit"
        row.addView(unit)
        canonical.visibility = View.GONE
        // Units smaller than the base (first < second) are skipped when picking the starting unit,
        // and a missing or non-positive value falls back to the base unit. Example: 120 on a
        // minutes field divides evenly by 1 and 60 but not 1440, so Hours is chosen and 2 is
        // shown.
        val existing = canonical.text.toString().toBigDecimalOrNull()
        // Last unit in which the stored base value is a whole amount
        var scale = units.values.lastOrNull { value ->
            existing != null && existing.signum() > 0 && !value.first.let { it < value.second } &&
                existing.multiply(value.second.toBigDecimal()).remainder(value.first.toBigDecimal()).signum() == 0
        } ?: (1L to 1L)
        // This is set while the code writes either field itself, so the watchers skip the echo
        // instead of calling show and update endlessly.
        var updating = false
        unit.setSelection(units.values.indexOf(scale))
        // Divides the base value back into the selected unit, rounded half-up to nine decimals
        // with trailing zeros trimmed; non-numeric text is copied as it is.
        fun show() {
            updating = true
            val decimalValue = canonical.text.toString().toBigDecimalOrNull()
            amount.setText(if (decimalValue == null) canonical.text.toString()
                else decimalValue.multiply(scale.second.toBigDecimal()).divide(scale.first.toBigDecimal(), 9, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString())
            updating = false
        }

        // Invalid input clears the hidden field rather than keeping its old value, and marks the
        // amount box with an error unless it is empty.
        fun update() {
            if (updating) return
            val candidate = QuantityInputs.canonical(amount.text.toString(), scale.first, scale.second, decimal)
            amount.error = if (amount.text.isNotEmpty() && candidate == null) "Choose a whole base amount" else null
            updating = true; canonical.setText(candidate ?: ""); updating = false
        }
        show()
        amount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = update()
            override fun afterTextChanged(value: Editable?) = Unit
        })
        unit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Changing the unit only redisplays the same base value; the hidden field is not
                // rewritten.
                scale = units[choices[position]]!!; show()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        canonical.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                if (!updating) show()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
    }
}
