package com.example.androidemptyproject.ui.main

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** 停止下拉刷新：关闭刷新指示器。 */
private class StopRefreshAction(private val swipe: SwipeRefreshLayout) : Function0<Unit> {
    /**
     * Implements Function0 so it can be passed wherever a () -> Unit callback is expected.
     */
    override operator fun invoke() {
        swipe.isRefreshing = false
    }
}
