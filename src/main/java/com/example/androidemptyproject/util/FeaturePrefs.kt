/*
 * Stores two flags in the feature_prefs file. Each reads false until its dismiss call writes true,
 * and nothing here sets one back.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which one-time cards the user closed. init runs in FlowerApp.onCreate.
 */
object FeaturePrefs {

    private const val KEY_DIARY_BANNER = "diary_banner_dismissed"
    private const val KEY_SOLAR_CARD = "solar_card_dismissed"

    /**
     * Any accessor called before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("feature_prefs", Context.MODE_PRIVATE)
    }

    fun isDiaryBannerDismissed(): Boolean = prefs.getBoolean(KEY_DIARY_BANNER, false)

    /**
     * apply writes to disk later, but the next read already sees true.
     */
    fun dismissDiaryBanner() = prefs.edit().putBoolean(KEY_DIARY_BANNER, true).apply()

    fun isSolarCardDismissed(): Boolean = prefs.getBoolean(KEY_SOLAR_CARD, false)

    fun dismissSolarCard() = prefs.edit().putBoolean(KEY_SOLAR_CARD, true).apply()
}
