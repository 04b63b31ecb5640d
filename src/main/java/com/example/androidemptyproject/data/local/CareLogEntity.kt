/*
 * Represents one care action on a plant. type holds one of the companion's string constants, and
 * createdAt defaults to the construction time in milliseconds.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a plant deletes its logs in the database through the cascade. The plantId index speeds
 * up per-plant queries and that cascade.
 */
@Entity(
    tableName = "care_logs",
    foreignKeys = [
        ForeignKey(
            entity = PlantEntity::class,
            parentColumns = ["id"],
            childColumns = ["plantId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("plantId")]
)
data class CareLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val plantId: Long,
    val type: String,
    val note: String? = null,
    val imageUri: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val TYPE_WATER = "water"
        const val TYPE_FERTILIZE = "fertilize"
        const val TYPE_PRUNE = "prune"
        const val TYPE_REPOT = "repot"
        const val TYPE_STATUS = "status"
    }
}
