/*
 * Declares the Room database over plants, care logs, bloom prescriptions and diaries, and hands
 * out one shared instance from which callers take the four DAOs.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        PlantEntity::class,
        CareLogEntity::class,
        BloomPrescriptionEntity::class,
        DiaryEntity::class
    ],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun plantDao(): PlantDao
    abstract fun careLogDao(): CareLogDao
    abstract fun bloomPrescriptionDao(): BloomPrescriptionDao
    abstract fun diaryDao(): DiaryDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            // This is double-checked locking. The volatile read skips the lock once the instance
            // is set, and the second null check inside synchronized stops two racing threads from
            // building two databases. Using applicationContext keeps the singleton from holding an
            // Activity.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "flowers_app.db"
                ).fallbackToDestructiveMigration().build().also {
                    instance = it
                }
            }
        }
    }
}
