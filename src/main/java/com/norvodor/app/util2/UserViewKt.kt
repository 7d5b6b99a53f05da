/*
 * Helpers that fill user views with a level badge image and a colored nickname. Both return
 * without doing anything when the user or the view is null. withBoth offers the same both-non-null
 * guard to callers as an inline block.
 */
package com.norvodor.app.util2

import android.support.v4.content.res.ResourcesCompat
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.model.User

inline fun <A: Any, B: Any> withBoth(a: A?, b: B?, code: (A, B) -> Unit) {
    if (a != null && b != null) code(a, b)
}

fun setUserLevelIcon(user: User?, imageView: ImageView?) {
    if (imageView != null && user != null) {
        val level = user.grade
        // Admin takes priority over prisoner, and both take priority over the grade badge. The
        // admin badge is loaded from the mobile base URL, while the others come from local
        // drawables.
        if (user.admin) {
            val url = "${AppConfig.getMobileBaseUrl()}/common/images/lv/mp.png"
            AppConfig.loadImage(imageView.context, imageView, url, AppState.ImageSize.ORIGIN, R.drawable.exp_level_01, null, false, false)
        } else if (user.prisoner) {
            imageView.setImageResource(R.drawable.ico_prisoner)
        } else {
            // level drawables follow each other by grade
            AppConfig.loadResourceImage(imageView.context, imageView, R.drawable.exp_level_01 + level)
        }
    }
}

fun setNickName(user: User?, textView: TextView?) {
    if (user == null || textView == null) {
        return
    }

    textView.run {
        // setSingleLine keeps a long nickname on one line.
        setSingleLine()
        // Colors are checked in the order red, blue, pink, so a user with several flags gets the
        // first one that is set; with none set, the default color is used.
        if (user.nickRed) {
            setTextColor(ResourcesCompat.getColor(context.resources, R.color.community_nickName_red, null))
        } else if (user.nickBlue) {
            setTextColor(ResourcesCompat.getColor(context.resources, R.color.community_nickName_blue, null))
        } else if (user.nickPink) {
            setTextColor(ResourcesCompat.getColor(context.resources, R.color.community_nickName_pink, null))
        } else {
            setTextColor(ResourcesCompat.getColor(context.resources, R.color.community_nickName_default, null))
        }

        setText(user.nick)
    }
}
