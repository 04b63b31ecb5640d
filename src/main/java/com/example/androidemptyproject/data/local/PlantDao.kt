/*
 * Room data access for the plants table: suspend calls write rows or read one plant once, while
 * the Flow queries emit again whenever the table changes, feeding lists, a single plant and
 * counts.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlantDao {
    /**
     * Returns the new row's id.
     */
    @Insert
    suspend fun insert(plant: PlantEntity): Long

    /**
     * Matches the row by primary key; if no row matches, nothing changes.
     */
    @Update
    suspend fun update(plant: PlantEntity)

    /**
     * The plant's care logs go with it through the foreign key's cascade.
     */
    @Query("DELETE FROM plants WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM plants WHERE id = :id")
    suspend fun getById(id: Long): PlantEntity?

    @Query("SELECT * FROM plants WHERE id = :id")
    fun observeById(id: Long): Flow<PlantEntity?>

    /**
     * Pinned plants first, then newest first.
     */
    @Query("SELECT * FROM plants ORDER BY pinned DESC, createdAt DESC")
    fun observePlants(): Flow<List<PlantEntity>>

    @Query("SELECT COUNT(*) FROM plants")
    fun observeCount(): Flow<Int>

    /**
     * Compares healthStatus as an exact string, so an unknown status counts 0.
     */
    @Query("SELECT COUNT(*) FROM plants WHERE healthStatus = :status")
    fun observeCountByStatus(status: String): Flow<Int>
}
