/*
 * Provides Room access to bloom_prescriptions. Insert returns the new row id, and observeAll
 * streams every row newest first, emitting again whenever the table changes.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BloomPrescriptionDao {
    @Insert
    suspend fun insert(item: BloomPrescriptionEntity): Long

    @Query("SELECT * FROM bloom_prescriptions ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<BloomPrescriptionEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM bloom_prescriptions WHERE id = :id")
    suspend fun getById(id: Long): BloomPrescriptionEntity?

    @Update
    suspend fun update(item: BloomPrescriptionEntity)

    /**
     * An id that matches no row deletes nothing.
     */
    @Query("DELETE FROM bloom_prescriptions WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM bloom_prescriptions")
    suspend fun count(): Int
}
