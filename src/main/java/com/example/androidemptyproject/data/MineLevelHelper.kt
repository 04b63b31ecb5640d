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
        // Plants and care stay as they are, so the next level is the streak's next multiple of 7:
        // streak 14 at level 7 needs 21 − 14 = 7 days.
        val nextStreakNeed = (streak / 7 + 1) * 7
        return (nextStreakNeed - streak).coerceAtLeast(1)
    }
}
