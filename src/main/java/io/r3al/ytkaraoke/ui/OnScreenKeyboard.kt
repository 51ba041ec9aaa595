/*
 * Fills a host LinearLayout with a simple keyboard of focusable, clickable TextView keys and
 * forwards each press to caller-supplied actions. build() clears the host, adds one horizontal row
 * per ROWS string, then a control row for space, backspace, clear and search. Key dimensions are
 * read from size at build time, so assigning size rebuilds everything. The constructor does not
 * build, so build() or a size assignment must come before focusFirstKey can succeed.
 */
package io.r3al.ytkaraoke.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.r3al.ytkaraoke.R

/**
 * Minimal on-screen QWERTY keyboard. Rows are built as focusable [TextView] keys; the caller
 * supplies the actions for each key. A [Size] scales the keys, fonts and gaps together.
 */
class OnScreenKeyboard(
    private val host: LinearLayout,
    private val onText: (String) -> Unit,
    private val onBackspace: () -> Unit,
    private val onClear: () -> Unit,
    private val onSearch: () -> Unit
) {
    enum class Size(val keyHeightDp: Int, val textSp: Float, val gapDp: Int, val panelWidthDp: Int) {
        COMPACT(30, 14f, 3, 360),
        LARGE(46, 19f, 4, 520)
    }

    private val context = host.context
    private var firstKey: View? = null

    /** Switch size and rebuild. */
    var size: Size = Size.COMPACT
        set(value) {
            field = value
            // Rebuilding is needed because existing keys keep their old text size and layout
            // params; assigning the same value still rebuilds.
            build()
        }

    /** Move focus to the first key. */
    fun focusFirstKey(): Boolean = firstKey?.requestFocus() ?: false

    fun build() {
        host.removeAllViews()
        host.orientation = LinearLayout.VERTICAL
        // Reset so focus never targets a removed view; the loop then sets it to the first key
        // built, "1".
        firstKey = null
        ROWS.forEach { letters ->
            val row = newRow()
            letters.forEach { ch ->
                val key = keyView(ch.toString().uppercase()) { onText(ch.toString()) }
                row.addView(key, keyParams(1f))
                if (firstKey == null) firstKey = key
            }
            host.addView(row, rowParams())
        }
        val controls = newRow()
        // Control weights 4, 1.6, 1.6 and 2 sum to 9.2, giving SPACE about 43% of the row.
        controls.addView(keyView("SPACE") { onText(" ") }, keyParams(4f))
        controls.addView(keyView("⌫") { onBackspace() }, keyParams(1.6f))
        controls.addView(keyView("CLR") { onClear() }, keyParams(1.6f))
        controls.addView(keyView("🔍") { onSearch() }, keyParams(2f))
        host.addView(controls, rowParams())
    }

    private fun newRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        isBaselineAligned = false
    }

    private fun keyView(label: String, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
        textSize = size.textSp
        isFocusable = true
        isClickable = true
        background = context.getDrawable(R.drawable.key_bg)
        setOnClickListener { onClick() }
    }

    private fun keyParams(weight: Float) =
        LinearLayout.LayoutParams(0, dp(size.keyHeightDp), weight).apply {
            // Each side gets half the gap, so neighbouring keys sit one full gap apart; an odd
            // pixel count loses one pixel to integer division.
            marginStart = dp(size.gapDp) / 2
            marginEnd = dp(size.gapDp) / 2
        }

    private fun rowParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(size.gapDp) }

    /**
     * Truncates toward zero, so 3dp at density 1.5 gives 4px, not 5.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    companion object {
        // Key rows, top to bottom; the bottom row also carries apostrophe and ampersand.
        private val ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm'&")
    }
}
