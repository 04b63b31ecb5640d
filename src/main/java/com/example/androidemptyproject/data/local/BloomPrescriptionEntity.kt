/*
 * Holds one bloom_prescriptions row: a four-step plan (water, fertilize, light, prune) for a
 * plant, with each step's check state packed into checkedMask.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bloom_prescriptions")
data class BloomPrescriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val plantId: Long,
    val plantName: String,
    val stage: String,
    val goal: String,
    val title: String,
    val stepWater: String,
    val stepFertilize: String,
    val stepLight: String,
    val stepPrune: String,
    /**
     * Bitmask of checked steps, one bit per step index 0..3.
     */
    val checkedMask: Int = 0,
    val completed: Boolean = false,
    val evaluation: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Tests a single bit of the mask. For example, mask 5 (binary 0101) reports steps 0 and 2 as
     * checked.
     */
    fun isStepChecked(index: Int): Boolean = (checkedMask and (1 shl index)) != 0

    /**
     * Counts only bits 0 to 3, so mask 5 gives 2 and any higher bits are ignored.
     */
    fun checkedCount(): Int = (0..3).count { isStepChecked(it) }
}
