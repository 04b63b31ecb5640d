/*
 * One row of the plants table, with times in epoch milliseconds; plantedAt and stageUpdatedAt
 * default to createdAt, which defaults to the time of construction.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * tags holds the tags comma-joined; healthStatus is "healthy", "dormant" or "sick".
 */
@Entity(tableName = "plants")
data class PlantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val healthStatus: String = "healthy",
    val description: String? = null,
    val tags: String = "",
    val coverUri: String? = null,
    val sunlit: Boolean = false,
    val pinned: Boolean = false,
    val growStage: String = "萌芽期",
    val bloomStartMillis: Long? = null,
    /**
     * 0 means never cared for.
     */
    val lastCareAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val plantedAt: Long = createdAt,
    val stageUpdatedAt: Long = createdAt
) {
    /**
     * Blank pieces are dropped, e.g. " 观叶, ,阳台" gives [观叶, 阳台], and "" gives an empty list.
     */
    fun tagList(): List<String> = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
