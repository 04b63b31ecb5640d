package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Plant tags offered on the add screen: the preset ones, then the user's custom ones in the order
 * they were added. init runs in FlowerApp.onCreate.
 */
object PlantTagPrefs {

    private const val KEY_CUSTOM = "custom_tags"
    private val PRESET_TAGS = listOf("促花", "兰科", "多肉花卉", "短日照", "观叶", "阳台")

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("plant_tag_prefs", Context.MODE_PRIVATE)
    }

    fun allSelectableTags(): List<String> = (PRESET_TAGS + getCustomTags()).distinct()

    fun getCustomTags(): List<String> =
        prefs.getString(KEY_CUSTOM, "").orEmpty().split("\n").filter { it.isNotEmpty() }

    /**
     * A tag that is already offered is not stored again.
     */
    fun addCustomTag(tag: String) {
        if (tag in allSelectableTags()) return
        save(getCustomTags() + tag)
    }

    fun removeCustomTag(tag: String) = save(getCustomTags() - tag)

    private fun save(tags: List<String>) = prefs.edit().putString(KEY_CUSTOM, tags.joinToString("\n")).apply()
}
