/*
 * Runs Room queries over care_logs. It inserts entries and exposes Flows that emit again on table
 * changes: one plant's history, per-plant and monthly counts. It also deletes entries and looks up
 * a plant's newest entry once.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CareLogDao {
    @Insert
    suspend fun insert(log: CareLogEntity)

    @Query("SELECT * FROM care_logs WHERE plantId = :plantId ORDER BY createdAt DESC")
    fun logsForPlant(plantId: Long): Flow<List<CareLogEntity>>

    @Query("SELECT COUNT(*) FROM care_logs WHERE plantId = :plantId")
    fun observeLogCount(plantId: Long): Flow<Int>

    /**
     * Returns one row per plantId that has logs. Plants without logs are left out rather than
     * returned with total 0.
     */
    @Query("SELECT plantId, COUNT(*) AS total FROM care_logs GROUP BY plantId")
    fun observeLogCounts(): Flow<List<PlantLogCount>>

    /**
     * monthStart is in epoch milliseconds, like createdAt. There is no upper bound, so entries
     * after that month also count.
     */
    @Query("SELECT COUNT(*) FROM care_logs WHERE createdAt >= :monthStart")
    fun observeMonthCareCount(monthStart: Long): Flow<Int>

    @Query("DELETE FROM care_logs WHERE plantId = :plantId")
    suspend fun deleteForPlant(plantId: Long)

    @Query("DELETE FROM care_logs WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Returns null when the plant has no logs.
     */
    @Query("SELECT * FROM care_logs WHERE plantId = :plantId ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestForPlant(plantId: Long): CareLogEntity?
}
