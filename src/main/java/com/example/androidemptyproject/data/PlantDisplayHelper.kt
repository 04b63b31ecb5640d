/*
 * Turns stored plant status and care-type codes into localized strings from app resources, plus a
 * color resource for a status dot. Each function matches on the raw code string; an unrecognized
 * status is treated as healthy.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R

/**
 * 植物状态与养护类型的本地化展示。
 */
object PlantDisplayHelper {

    fun statusLabel(context: Context, status: String): String =
        when (status) {
            "dormant" -> context.getString(R.string.status_dormant)
            "sick" -> context.getString(R.string.status_sick)
            else -> context.getString(R.string.status_healthy)
        }

    /**
     * An unknown type falls back to the raw code itself, so a new care code shows up untranslated
     * instead of failing.
     */
    fun careTypeLabel(context: Context, type: String): String =
        when (type) {
            "water" -> context.getString(R.string.care_water)
            "fertilize" -> context.getString(R.string.care_fertilize)
            "prune" -> context.getString(R.string.care_prune)
            "repot" -> context.getString(R.string.care_repot)
            "status" -> context.getString(R.string.care_status)
            else -> type
        }

    /**
     * The care label fills the format argument of care_record_success, so "water" yields that
     * message with the localized water label.
     */
    fun careSuccessMessage(context: Context, type: String): String =
        context.getString(R.string.care_record_success, careTypeLabel(context, type))

    /**
     * Returns a color resource id, not a color value, so the caller must resolve it through a
     * Context.
     */
    fun statusDotColorRes(status: String): Int =
        when (status) {
            "sick" -> R.color.error
            "dormant" -> R.color.orange_accent
            else -> R.color.brand_primary
        }
}
