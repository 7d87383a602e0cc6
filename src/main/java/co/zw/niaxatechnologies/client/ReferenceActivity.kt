/*
 * Restyles the base activity's widget builders for page content. The widget overrides call the
 * superclass while contentDesign is false, and otherwise build their own text, titles, cards,
 * chips, buttons, inputs and section headers from the content* palette. page() builds the base
 * chrome with the flag off, then switches it on and sizes the body, so widgets created after
 * page() returns get the content look. Colors come from dark, play and the "accent" preference,
 * and are recomputed on every read.
 */
package co.zw.niaxatechnologies.client

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

abstract class ReferenceActivity : NativeActivity() {
    protected val play: Boolean get() = false
    // Off while the base page chrome is built, on for the page's own content.
    protected var contentDesign = false

    /**
     * Each palette getter is re-evaluated on access, so it follows the current dark flag; dark is
     * tested before play in every chain.
     */
    val contentInk get() = if (dark) 0xffe3e3e3.toInt() else if (play) 0xff1f1f1f.toInt() else 0xff20234e.toInt()
    val contentMuted get() = if (dark) 0xffb2b7c2.toInt() else if (play) 0xff5f6368.toInt() else 0xff666b7d.toInt()
    val contentSurface get() = if (dark) (if (play) 0xff131314.toInt() else 0xff1d2545.toInt()) else 0xffffffff.toInt()
    val contentLine get() = if (dark) 0xff3d4248.toInt() else if (play) 0xffe3e3e3.toInt() else 0xffdce0eb.toInt()
    val contentAccent: Int get() {
        // The preference is read on each access: "blue" and "green" map to the base blue and
        // green, and any other value, including the "violet" default, falls through to the violet
        // shade for the current dark flag.
        val accent = prefs.getString("accent", "violet")
        return if (accent == "blue") blue else if (accent == "green") green else if (dark) 0xffb9b7ff.toInt() else 0xff3e4095.toInt()
    }

    override fun activityTheme() =
        if (play && dark) R.style.StoreContentDark else if (play) R.style.StoreContentLight else if (dark) R.style.MarketContentDark else R.style.MarketContentLight

    /**
     * With contentDesign off this is the base row; otherwise it is an anonymous LinearLayout that
     * picks its orientation at measure time and is added to parent at full width.
     */
    override fun row(parent: LinearLayout) = if (!contentDesign) super.row(parent) else object : LinearLayout(this) {
        // Lays the visible children out side by side, stacking them when wrap-content buttons don't fit the width.
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            val children = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
            // An empty row, or any visible child that is not a wrap-content Button, keeps the
            // ordinary horizontal layout.
            if (children.isEmpty() || children.any { !(it is Button && it.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) }) {
                orientation = HORIZONTAL
                super.onMeasure(widthSpec, heightSpec)
                return
            }
            // Each button is measured unconstrained to get its natural width, and horizontal
            // margins are added; e.g. buttons of 100 and 80 px, each with a 6 px right margin, sum
            // to 192.
            val width = children.sumOf {
                val margin = it.layoutParams as LayoutParams
                it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
                it.measuredWidth + margin.leftMargin + margin.rightMargin
            }
            // Stacks only when the parent gives a width bound and the sum exceeds it minus
            // padding; e.g. 192 against a 180 px content width goes VERTICAL. It is set before
            // super.onMeasure so that pass uses it.
            orientation = if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED && width > MeasureSpec.getSize(widthSpec) - paddingLeft - paddingRight) VERTICAL else HORIZONTAL
            super.onMeasure(widthSpec, heightSpec)
        }
    }.apply {
        gravity = Gravity.CENTER_VERTICAL
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun cachedRefreshLabel(cached: JSONObject): String = ""

    override fun page(title: String, name: String) {
        // The flag is cleared so every widget built inside super.page keeps base styling; it is
        // set only afterwards, so later builder calls are restyled.
        contentDesign = false
        super.page(title, name)
        contentDesign = true
        // Screens wider than 1200dp cap the body at dp(1200); narrower ones let it fill the
        // parent.
        val wide = resources.configuration.screenWidthDp > 1200
        body.layoutParams = (body.layoutParams as LinearLayout.LayoutParams).apply { width = if (wide) dp(1200) else ViewGroup.LayoutParams.MATCH_PARENT }
        body.setPadding(dp(if (play) 20 else 12), dp(12), dp(if (play) 20 else 12), dp(20))
        if (play) (body.parent as? View)?.setBackgroundColor(contentSurface)
    }

    override fun text(value: String, size: Float, color: Int) = super.text(value, size, color).also {
        if (contentDesign) {
            // Only the base ink, muted and blue colors are swapped for content equivalents; any
            // other color passes through unchanged.
            it.setTextColor(when (color) {
                ink -> contentInk; muted -> contentMuted; blue -> contentAccent; else -> color
            })
            it.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            it.setPadding(0, dp(1), 0, dp(1))
            it.setLineSpacing(dp(2).toFloat(), 1f)
        }
    }

    override fun title(parent: LinearLayout, value: String, size: Float) {
        if (!contentDesign) {
            super.title(parent, value, size)
            return
        }
        // With play on, title size is capped at 24sp; otherwise the requested size is used as is.
        parent.addView(text(value, if (play) minOf(size, 24f) else size, contentInk).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) })
    }

    override fun caption(parent: LinearLayout, value: String) {
        // In content mode a blank caption adds no view at all.
        if (!contentDesign) super.caption(parent, value)
        else if (value.isNotBlank()) parent.addView(text(value, 12f, contentMuted))
    }

    /**
     * With play on the card has no padding and no background; otherwise it gets 12dp padding and a
     * rounded surface with a contentLine border.
     */
    override fun card(parent: LinearLayout): LinearLayout = if (!contentDesign) super.card(parent) else LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(if (play) 0 else 12), dp(if (play) 0 else 12), dp(if (play) 0 else 12), dp(if (play) 0 else 12))
        background = if (play) null else rounded(contentSurface, 3, contentLine)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(if (play) 10 else 5), 0, dp(if (play) 12 else 5)) })
    }

    override fun chip(parent: LinearLayout, label: String, color: Int) {
        if (!contentDesign) {
            super.chip(parent, label, color)
            return
        }
        // Only green keeps a green tint; every other color argument becomes the accent.
        parent.addView(text(label, 10f, if (color == green) (if (dark) 0xff81c995.toInt() else 0xff237044.toInt()) else contentAccent).apply {
            setPadding(dp(7), dp(4), dp(7), dp(4))
            background = rounded(if (dark) 0xff293a35.toInt() else if (play) 0xffeef3fa.toInt() else 0xffeef2fa.toInt(), if (play) 7 else 2)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(4), 0, dp(4)) })
    }

    /**
     * The first matching state set wins: enabled gets the given color, and the empty set matches
     * the rest, i.e. disabled, which gets gray.
     */
    private fun actionText(color: Int) = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(color, if (dark) 0xff85898f.toInt() else 0xff9aa0a6.toInt()))

    /**
     * The disabled entry is added before the catch-all ripple so it is matched first; secondary
     * draws an outlined surface, primary a filled accent or yellow fill.
     */
    private fun actionBackground(secondary: Boolean) = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), rounded(
            if (secondary) contentSurface else if (dark) 0xff303134.toInt() else 0xffe8eaed.toInt(), 24,
            if (secondary) contentLine else 0))
        addState(intArrayOf(), RippleDrawable(ColorStateList.valueOf(if (secondary) contentLine else 0x22ffffff),
            rounded(if (secondary) contentSurface else if (play) contentAccent else 0xffffd814.toInt(), 24, if (secondary) contentLine else 0), null))
    }

    override fun button(parent: LinearLayout, label: String, action: () -> Unit): Button =
        if (!contentDesign) super.button(parent, label, action) else Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 12f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Both the view minimum and the text-view minimum are cleared so the button sizes to
            // its label, while height is floored at 40dp both ways.
            minimumWidth = 0
            setMinWidth(0)
            minimumHeight = dp(40)
            setMinHeight(dp(40))
            setTextColor(actionText(if (play) (if (dark) 0xff112940.toInt() else 0xffffffff.toInt()) else 0xff171717.toInt()))
            background = actionBackground(false)
            setPadding(dp(if (play) 18 else 12), dp(5), dp(if (play) 18 else 12), dp(5))
            setOnClickListener { action() }
            // This wrap-content width is what the content row checks when deciding whether to
            // stack buttons.
            parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(5), dp(6), dp(5)) })
        }

    override fun secondary(parent: LinearLayout, label: String, action: () -> Unit): Button =
        if (!contentDesign) super.secondary(parent, label, action) else button(parent, label, action).apply {
            setTextColor(actionText(contentAccent))
            background = actionBackground(true)
        }

    override fun input(parent: LinearLayout, label: String, value: String, numeric: Boolean): EditText {
        if (!contentDesign) return super.input(parent, label, value, numeric)
        // The label and field sit in their own column, label above field.
        val column = column(parent).apply { setPadding(0, dp(5), 0, dp(7)) }
        column.addView(text(label, 11f, contentMuted))
        return EditText(this).apply {
            setText(value)
            textSize = 14f
            setTextColor(contentInk)
            setHintTextColor(contentMuted)
            isSingleLine = true
            minHeight = dp(44)
            setPadding(dp(11), dp(9), dp(11), dp(9))
            // The border uses the accent while focused and contentLine otherwise.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    rounded(contentSurface, if (play) 8 else 3, contentAccent))
                addState(intArrayOf(), rounded(contentSurface, if (play) 8 else 3, contentLine))
            }
            // Without numeric the EditText keeps its default input type.
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
            tag = label
            column.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            QuantityInputs.attach(this@ReferenceActivity, column, this, label)
        }
    }

    override fun section(value: String, extra: String) {
        if (!contentDesign) {
            super.section(value, extra)
            return
        }
        // Uses row(body), so in content mode it gets the adaptive row; the title's zero width with
        // weight 1 pushes extra to the right end.
        val parent = row(body).apply { setPadding(0, dp(18), 0, dp(9)) }
        parent.addView(text(value, if (play) 21f else 20f, contentInk).apply {
            typeface = if (play) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (extra.isNotBlank()) parent.addView(text(extra, 11f, contentMuted))
    }

    /**
     * Draws a 1dp contentLine rule with 10dp above and below, whatever the contentDesign state.
     */
    fun divider(parent: LinearLayout) {
        parent.addView(View(this).apply { setBackgroundColor(contentLine) }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { setMargins(0, dp(10), 0, dp(10)) })
    }

    fun contentHeading(parent: LinearLayout, label: String, editorial: Boolean = false) {
        parent.addView(text(label, 22f, contentInk).apply {
            // editorial picks the serif face; otherwise medium sans-serif.
            typeface = if (editorial) Typeface.SERIF else Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dp(10), 0, dp(8))
        })
    }
}
