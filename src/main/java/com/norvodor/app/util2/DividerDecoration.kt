/*
 * Draws a solid colored band beneath each row whose holder is a MoreButtonViewHolder, on top of
 * the standard RecyclerView dividers. The drawable passed in is read only for its intrinsic
 * height, and the color goes into a Paint that is set once in init.
 */
package com.norvodor.app.util2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import com.norvodor.app.adapter.holder.MoreButtonViewHolder

class DividerDecoration(context: Context, orientation: Int, divider: Drawable, dividerColor: Int)
    : DividerItemDecoration(context, orientation) {
    private val paint: Paint = Paint()
    private val bounds: Rect = Rect()
    private val dividerHeight: Int = divider.intrinsicHeight

    init {
        paint.color = dividerColor
    }

    override fun onDraw(c: Canvas?, parent: RecyclerView?, state: RecyclerView.State?) {
        // super draws the ordinary dividers first, so the band is painted over them.
        super.onDraw(c, parent, state)

        val children = parent?.childCount ?: 0

        (0..(children - 1)).forEach {
            val view = parent?.getChildAt(it)
            parent?.let { view?.let { view ->
                if (parent.getChildViewHolder(view) is MoreButtonViewHolder) {
                    // The bounds include decorations and margins, so the band sits at the row's
                    // outer bottom edge.
                    parent.getDecoratedBoundsWithMargins(view, bounds)
                    // The band is centered on that edge and is twice the drawable's height; with a
                    // bottom of 200 and a height of 2, it spans 198 to 202.
                    val top = (bounds.bottom - dividerHeight).toFloat()
                    val size = bounds.width().toFloat()
                    val bottom = (bounds.bottom + dividerHeight).toFloat()
                    c?.drawRect(0F, top, size, bottom, paint)
                }
            } }
        }
    }
}
