package com.example.androidemptyproject.ui.main

import com.example.androidemptyproject.data.local.DiaryEntity
import kotlinx.coroutines.flow.FlowCollector

/** 收集日志列表流并在首页当前为花期札记子 Tab 时更新列表。 */
private class DiaryListCollector(private val homeFragment: HomeFragment) : FlowCollector<List<DiaryEntity>> {
    override suspend fun emit(value: List<DiaryEntity>) {
        // Stored on every emission, even when another sub-tab is showing.
        homeFragment.latestDiaries = value
        // Only sub-tab 2 rebinds the list.
        if (homeFragment.subTab == 2) homeFragment.bindDiaryList(value)
    }
}
