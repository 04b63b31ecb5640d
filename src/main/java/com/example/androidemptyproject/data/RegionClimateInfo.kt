/*
 * Plain value holder for one region's name, emoji, provinces and climate note.
 */
package com.example.androidemptyproject.data

data class RegionClimateInfo(
    val region: String,
    val emoji: String,
    val provinces: String,
    val climate: String,
)
