package com.example.androidemptyproject.data

object MineLevelHelper {

    fun computeLevel(streak: Int, plantCount: Int, monthCareCount: Int): Int {
        val byStreak = 1 + streak / 7
        val byPlants = plantCount / 5
        val byCare = monthCareCount / 15
        // Floored terms: streak 14, 10 plants, 30 care → 1+2+2+2 = 7.
        return (byStreak + byPlants + byCare).coerceIn(1, 99)
    }

    fun daysToNextLevel(streak: Int, plantCount: Int, monthCareCount: Int): Int {
        val level = computeLevel(streak, plantCount, monthCareCount)
        if (level >= 99) return 0
        // Counts streak only: level 7 there needs 49 − 14 = 35 days.
        val nextStreakNeed = level * 7
        return (nextStreakNeed - streak).coerceAtLeast(1)
    }
}
