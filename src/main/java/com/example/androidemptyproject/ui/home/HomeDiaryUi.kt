package com.example.androidemptyproject.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 首页外观：由字符串资源指定的外壳布局铺在首页内容之下。
 */
object HomeDiaryUi {

    /**
     * Inflates the layout named layoutName behind the page's content; with no layout of that name,
     * or a root that holds no children, the page stays as it is.
     */
    fun applyShell(root: View, layoutName: String) {
        val id = root.resources.getIdentifier(layoutName, "layout", root.context.packageName)
        if (id == 0 || root !is ViewGroup) return
        root.addView(LayoutInflater.from(root.context).inflate(id, root, false), 0)
    }
}
