/*
 * Draws one drawable divider under each attached RecyclerView child and reserves room for it
 * through item offsets, so rows don't cover the line. The drawable is resolved once at
 * construction and reused for every row on every draw.
 */
package com.norvodor.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

class ItemDividerDecoration(private val context: Context, private val resID: Int) : RecyclerView.ItemDecoration() {

    private val divider: Drawable

    /**
     * Uses the themed lookup on API 21 and above and ContextCompat below; the !! throws at
     * construction if the resource yields no drawable.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            divider = context.getResources().getDrawable(resID, context.getTheme())
        } else {
            divider = ContextCompat.getDrawable(context, resID)!!
        }
    }

    // Draws the divider below each child.
    override fun onDrawOver(c: Canvas?, parent: RecyclerView?, state: RecyclerView.State?) {
        val left: Int
        val right: Int

        if (parent == null) return

        left = parent.getPaddingLeft()
        right = parent.getWidth() - parent.getPaddingRight()

        val childCount = parent.getChildCount()
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)

            val params = child.getLayoutParams() as RecyclerView.LayoutParams

            // Example: a child with bottom 200, bottomMargin 8 and a divider of intrinsic height 2
            // gets bounds from 208 to 210, spanning the padded width.
            val top = child.getBottom() + params.bottomMargin
            val bottom = top + divider.getIntrinsicHeight()

            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (outRect == null) return
        // Only bottom is set, so each item gains exactly one divider height below it.
        outRect.bottom = divider.getIntrinsicHeight()
    }
}
