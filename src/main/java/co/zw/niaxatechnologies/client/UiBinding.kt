/*
 * Updates a LinearLayout of cards from a JSON array without rebuilding rows that already exist.
 * Each item gets a row tag built from its key, and a fresh card is rendered for it every time.
 * That card either becomes a new child at the item's position, or is copied onto the existing row
 * with the same tag, which is then moved into place. patchView walks the old and fresh trees
 * together, copying display state and swapping in fresh children where shapes differ. A final pass
 * deletes rows whose tags were not seen.
 */
package co.zw.niaxatechnologies.client

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tag key under which an image view holds its image URL string, which patchView compares to decide
 * whether to swap drawables.
 */
internal const val IMAGE_TAG = 1852404737

/** Reuses rows tagged by key, patching them in place, and drops rows no longer listed. */
fun NativeActivity.bindCards(
    parent: LinearLayout,
    items: JSONArray,
    key: (JSONObject) -> String,
    render: (LinearLayout, JSONObject) -> Unit,
) {
    val wanted = mutableSetOf<String>()
    for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        val tag = "row:${key(item)}"
        wanted += tag
        val previous = (0 until parent.childCount).map { parent.getChildAt(it) }.firstOrNull { it.tag == tag }
        val holder = LinearLayout(this)
        val replacement = card(holder)
        render(replacement, item)
        // Detaching the card leaves it without a parent, which Android requires before it can be
        // added to parent or its children moved into an existing row.
        holder.removeView(replacement)
        replacement.tag = tag
        if (previous is LinearLayout) {
            patchView(previous, replacement)
            val currentIndex = parent.indexOfChild(previous)
            if (currentIndex != index) {
                parent.removeView(previous)
                parent.addView(previous, index)
            }
        } else {
            // coerceAtMost keeps the index in range, so index 3 into a parent with 2 children
            // appends at the end.
            parent.addView(replacement, index.coerceAtMost(parent.childCount))
        }
    }
    // Iterating backward keeps the remaining indices valid during removal, and children with no
    // row tag are removed as well.
    for (index in parent.childCount - 1 downTo 0) {
        val tag = parent.getChildAt(index).tag
        if (tag !in wanted) parent.removeViewAt(index)
    }
}

/**
 * Lists the views patchView can update, including a view of exactly the plain View class, for
 * which only the shared properties are copied.
 */
private fun patchable(view: View) =
    view is TextView || view is ImageView || view is ProgressBar ||
        view is ViewGroup || view.javaClass == View::class.java

private fun patchView(old: View, fresh: View) {
    when {
        old is ImageView && fresh is ImageView -> {
            old.scaleType = fresh.scaleType
            old.imageTintList = fresh.imageTintList
            val url = fresh.getTag(IMAGE_TAG) as? String
            if (url != null) {
                // The drawable is replaced only when the URL changed, so rebinding the same image
                // keeps what is already shown.
                if (old.getTag(IMAGE_TAG) != url) old.setImageDrawable(fresh.drawable)
                PublicImages.bind(old, url)
            } else {
                old.setImageDrawable(fresh.drawable)
            }
        }
        old is TextView && fresh is TextView -> {
            // Edit fields keep their text so a re-render does not overwrite what the user is
            // typing, and equal text is left untouched.
            if (old !is EditText && old.text.toString() != fresh.text.toString()) {
                old.text = fresh.text
            }
            // textSize reads in pixels but the setter takes sp, so the value is divided back: 32
            // px at scaledDensity 2 becomes 16 sp.
            old.textSize = fresh.textSize / old.resources.displayMetrics.scaledDensity
            old.setTextColor(fresh.textColors)
            old.typeface = fresh.typeface
            old.maxLines = fresh.maxLines
            val d = fresh.compoundDrawables
            // setCompoundDrawables keeps each drawable's existing bounds.
            old.setCompoundDrawables(d[0], d[1], d[2], d[3])
        }
        old is ProgressBar && fresh is ProgressBar -> {
            old.max = fresh.max
            old.progress = fresh.progress
        }
        old is ViewGroup && fresh is ViewGroup -> {
            // The children are listed before the loop because moving one out of fresh shifts the
            // indices of the rest.
            val cached = (0 until fresh.childCount).map { fresh.getChildAt(it) }
            cached.forEachIndexed { index, replacement ->
                val existing = if (index < old.childCount) old.getChildAt(index) else null
                if (existing != null && existing.javaClass == replacement.javaClass && patchable(existing)) {
                    patchView(existing, replacement)
                } else {
                    fresh.removeView(replacement)
                    if (existing != null) old.removeViewAt(index)
                    old.addView(replacement, index)
                }
            }
            // Old children beyond the fresh count are removed from the end.
            while (old.childCount > cached.size) old.removeViewAt(old.childCount - 1)
        }
    }
    old.isEnabled = fresh.isEnabled
    old.visibility = fresh.visibility
    old.contentDescription = fresh.contentDescription
    old.layoutParams = fresh.layoutParams
    old.background = fresh.background
    old.setPadding(fresh.paddingLeft, fresh.paddingTop, fresh.paddingRight, fresh.paddingBottom)
    // The old view's click forwards to the fresh view, so the handler from the latest render runs;
    // when fresh has no listener, the old one stays.
    if (fresh.hasOnClickListeners()) old.setOnClickListener { fresh.performClick() }
}
