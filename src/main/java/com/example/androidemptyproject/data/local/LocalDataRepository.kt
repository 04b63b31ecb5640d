/*
 * Wraps the plant, care-log and diary DAOs of the database from AppDatabase.get behind one class.
 * Reads are Flows that Room emits again whenever the queried tables change, and writes are suspend
 * calls that screens run in a coroutine.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The screens' single entry to the local Room data.
 */
class LocalDataRepository(context: Context) {

    private val db = AppDatabase.get(context)
    private val plantDao = db.plantDao()
    private val careLogDao = db.careLogDao()
    private val diaryDao = db.diaryDao()

    fun observePlants(): Flow<List<PlantEntity>> = plantDao.observePlants()

    fun observePlant(id: Long): Flow<PlantEntity?> = plantDao.observeById(id)

    fun observePlantCount(): Flow<Int> = plantDao.observeCount()

    /**
     * The three status counts pass the exact strings stored in PlantEntity.healthStatus, so a
     * plant with any other value is counted by none of them.
     */
    fun observeHealthyCount(): Flow<Int> = plantDao.observeCountByStatus("healthy")

    fun observeDormantCount(): Flow<Int> = plantDao.observeCountByStatus("dormant")

    fun observeSickCount(): Flow<Int> = plantDao.observeCountByStatus("sick")

    /**
     * Plant id to number of care logs; plants without logs are absent.
     */
    fun observeLogCounts(): Flow<Map<Long, Int>> =
        careLogDao.observeLogCounts().map { rows -> rows.associate { it.plantId to it.total } }

    fun observeLogs(plantId: Long): Flow<List<CareLogEntity>> = careLogDao.logsForPlant(plantId)

    suspend fun addPlant(plant: PlantEntity): Long = plantDao.insert(plant)

    suspend fun updatePlant(plant: PlantEntity) = plantDao.update(plant)

    suspend fun deletePlant(id: Long) = plantDao.delete(id)

    suspend fun addCareLog(log: CareLogEntity) = careLogDao.insert(log)

    suspend fun addDiary(diary: DiaryEntity): Long = diaryDao.insert(diary)

    fun getAllDiaries(): Flow<List<DiaryEntity>> = diaryDao.observeAll()
}
