package com.example.androidemptyproject.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Edge-to-edge drawing, with the bars' insets added to chosen views' padding.
 */
object SystemBars {

    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Adds the status bar's height on top and the side insets when asked, to the view's own
     * padding.
     */
    fun applySystemBarInsets(view: View, top: Boolean = false, horizontal: Boolean = false) {
        val left = view.paddingLeft
        val topPad = view.paddingTop
        val right = view.paddingRight
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                left + if (horizontal) bars.left else 0,
                topPad + if (top) bars.top else 0,
                right + if (horizontal) bars.right else 0,
                v.paddingBottom,
            )
            insets
        }
    }
}
