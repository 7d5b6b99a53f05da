/*
 * Row holder with no binding logic; it only wraps its view.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View

class BoardPlainHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
