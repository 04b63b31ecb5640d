package com.example.androidemptyproject.data.local

/**
 * One row of CareLogDao.observeLogCounts: a plant and its number of care logs.
 */
data class PlantLogCount(
    val plantId: Long,
    val total: Int
)
