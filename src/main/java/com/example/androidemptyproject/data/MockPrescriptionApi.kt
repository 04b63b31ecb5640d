/*
 * Simulates a remote prescription service on top of the local Room database. Each suspending
 * method pauses briefly, then reads and writes plants, prescriptions, care logs and diary entries
 * through DAOs taken from one AppDatabase. ensureSeeded fills an empty database with sample rows,
 * and the generate methods insert prescriptions built from fixed step templates. toggleStep flips
 * bits in a prescription's checkedMask, and advanceStage closes a prescription and moves its plant
 * to the next stage. Callers pass entity snapshots in and read results back through
 * observePrescriptions.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.BloomPrescriptionDao
import com.example.androidemptyproject.data.local.BloomPrescriptionEntity
import com.example.androidemptyproject.data.local.CareLogDao
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.DiaryDao
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.PlantDao
import com.example.androidemptyproject.data.local.PlantEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * "云端服务器"模拟实现。走协程挂起，用短暂延迟模拟网络 IO（约 250ms），所有数据落
 * Room。
 */
class MockPrescriptionApi(context: Context) {

    /**
     * All four DAOs come from this single database instance, so advanceStage's writes to plants,
     * care logs and diary share one store.
     */
    private val db = AppDatabase.get(context)
    private val plantDao = db.plantDao()
    private val rxDao = db.bloomPrescriptionDao()
    private val diaryDao = db.diaryDao()
    private val careLogDao = db.careLogDao()

    /**
     * toggleStep returns nothing, so callers see its updates, like the new rows from the generate
     * methods, only through this stream.
     */
    fun observePrescriptions(): Flow<List<BloomPrescriptionEntity>> = rxDao.observeAll()

    /** 首次启动注入示例植物与处方，方便开箱即用。 */
    suspend fun ensureSeeded() {
        val now = System.currentTimeMillis()
        // 库中没有植物时先写入两株示例植物，再按插入得到的 id 读回第一株。
        var firstPlant = plantDao.observePlants().first().firstOrNull()
        if (firstPlant == null) {
            // The returned id is kept so the first sample plant can be read back with its
            // generated id; the second plant's id is not needed.
            val firstPlantId = plantDao.insert(
                PlantEntity(
                    name = "蝴蝶兰·大辣椒", healthStatus = "healthy",
                    description = "花梗已抽出 15cm，需要昼夜温差与高磷钾促蕾",
                    tags = "促花,兰科", sunlit = true,
                    createdAt = now - TimeUnit.DAYS.toMillis(20),
                    plantedAt = now - TimeUnit.DAYS.toMillis(20),
                    stageUpdatedAt = now - TimeUnit.DAYS.toMillis(2),
                    growStage = "现蕾期",
                    bloomStartMillis = now - TimeUnit.DAYS.toMillis(5)
                )
            )
            plantDao.insert(
                PlantEntity(
                    name = "长寿花·金狐狸", healthStatus = "healthy",
                    description = "短日照控光中，准备诱导花芽分化",
                    tags = "多肉花卉,短日照",
                    createdAt = now - TimeUnit.DAYS.toMillis(12),
                    plantedAt = now - TimeUnit.DAYS.toMillis(12),
                    stageUpdatedAt = now - TimeUnit.DAYS.toMillis(1),
                    growStage = "萌芽期"
                )
            )
            // If getById finds nothing, firstPlant stays null and the check below returns without
            // seeding a prescription.
            firstPlant = plantDao.getById(firstPlantId)
        }
        // A prescription is seeded only while the table is empty, so repeat calls add nothing.
        // When plants already existed, the sample attaches to the first listed plant.
        if (rxDao.count() != 0 || firstPlant == null) return

        // checkedMask 3 is binary 011, so the sample starts with steps 0 and 1 ticked. The goal
        // matches no template key in buildPrescription, so the default step list is used.
        val rx = buildPrescription(firstPlant.id, firstPlant.name, firstPlant.growStage, "花苞消苞防护", checkedMask = 3)
        rxDao.insert(rx)
    }

    /** 根据当前物候阶段与培养目标生成一份个性化处方。 */
    suspend fun generatePrescription(plant: PlantEntity, goal: String): Long {
        delay(250)
        // The stage comes from the passed snapshot, not from a fresh read of the plant row.
        val rx = buildPrescription(plant.id, plant.name, plant.growStage, goal)
        return rxDao.insert(rx)
    }

    /**
     * 把一篇文章转成一份通用养护处方，关联到第一株植物；
     * 没有植物时使用默认名称与物候阶段。
     */
    suspend fun generatePrescriptionFromArticle(articleTitle: String): Long {
        delay(250)
        // Only the first listed plant is used. With no plants, plantId falls back to 0, which
        // advanceStage treats as unlinked.
        val plant = plantDao.observePlants().first().firstOrNull()
        val rx = BloomPrescriptionEntity(
            plantId = plant?.id ?: 0L,
            plantName = plant?.name ?: "我的花盆",
            stage = plant?.growStage ?: "现蕾期",
            goal = "文章转处方",
            title = "《$articleTitle》· 养护处方",
            stepWater = "控水：遵循见干见湿，花期避免叶心积水",
            stepFertilize = "施肥：花前补充 1:1000 磷酸二氢钾促蕾",
            stepLight = "光照：每日保证 4~6 小时温和散射或南向光照",
            stepPrune = "修剪：及时疏除过密老叶与残花节省养分"
        )
        return rxDao.insert(rx)
    }

    /** 切换第 index 步的勾选状态，带短暂延迟模拟网络。 */
    suspend fun toggleStep(rx: BloomPrescriptionEntity, index: Int) {
        delay(120)
        // Bit index selects the step. With mask 3 and index 2, 3 xor 4 gives 7, ticking the third
        // step; toggling index 2 again restores 3.
        val mask = rx.checkedMask xor (1 shl index)
        rxDao.update(rx.copy(checkedMask = mask))
    }

    /** 提交复花评估：将物候阶段推进一格（现蕾→盛花→花后休眠→萌芽→...），并回写记录。 */
    suspend fun advanceStage(rx: BloomPrescriptionEntity): String {
        delay(250)
        // The next stage is derived from the prescription's stored stage, not from the plant's
        // current growStage.
        val next = nextStage(rx.stage)
        rxDao.update(rx.copy(completed = true, evaluation = "复花评估：4 维调控达标，已从「${rx.stage}」晋级「$next」"))
        val now = System.currentTimeMillis()
        // Prescriptions with plantId 0, as made for articles with no plant, skip the plant update
        // and care log but still get the diary entry below.
        if (rx.plantId > 0) {
            plantDao.getById(rx.plantId)?.let { plant ->
                plantDao.update(
                    plant.copy(
                        growStage = next,
                        stageUpdatedAt = now,
                        // 晋级到盛花期时记录开花起始时间
                        bloomStartMillis = if (next == "盛花期") now else plant.bloomStartMillis
                    )
                )
                // The care log pairs the old and new stage with the prescription's goal, stamped
                // with the same time as the plant update.
                careLogDao.insert(CareLogEntity(
                    plantId = plant.id, type = "status",
                    note = "花期推进：${rx.stage} → $next（${rx.goal}）",
                    createdAt = now
                ))
            }
        }
        // checkedCount is taken from the passed rx, so it reflects the ticks made before this
        // call.
        diaryDao.insert(
            DiaryEntity(
                title = "【花期里程碑】${rx.plantName} 进入$next",
                content = "完成促花处方「${rx.title}」（${rx.checkedCount()}/4 项达标），物候阶段已由${rx.stage}推进至$next。",
                createdAt = now
            )
        )
        return next
    }

    companion object {
        /**
         * Lists the stages in the same order that nextStage walks them.
         */
        val ALL_STAGES = listOf("萌芽期", "现蕾期", "盛花期", "花后休眠")

        /**
         * Cycles 萌芽期, 现蕾期, 盛花期, 花后休眠 and back to 萌芽期. Any unrecognized string, including an empty
         * one, also maps to 萌芽期.
         */
        fun nextStage(current: String): String = when (current) {
            "萌芽期" -> "现蕾期"
            "现蕾期" -> "盛花期"
            "盛花期" -> "花后休眠"
            else -> "萌芽期"
        }

        /**
         * Picks one of three fixed templates by exact goal text: "只长叶不开花" and "花后复壮" have their
         * own lists, and every other goal gets the default list.
         */
        fun buildPrescription(
            plantId: Long,
            plantName: String,
            stage: String,
            goal: String,
            checkedMask: Int = 0
        ): BloomPrescriptionEntity {
            // Destructuring reads the first four entries, so every branch must list at least four.
            // The fourth entry is stored in `stepPrune` even when it is a temperature-difference step.
            val (water, feed, light, care) = when (goal) {
                "只长叶不开花" -> listOf(
                    "控水：适度扣水至叶片微软再浇透，抑制营养生长",
                    "施肥：停施高氮肥，改用 1:1000 磷酸二氢钾灌根+喷叶",
                    "光照：每天保证 5h 以上直射光或补光，短日照控光 10h",
                    "温差：保持昼夜 6~8℃ 温差，促进花芽分化"
                )
                "花后复壮" -> listOf(
                    "控水：盆土表层干 2cm 及时补水，保持根系呼吸",
                    "施肥：换用均衡复合肥或缓释肥，恢复株势",
                    "光照：移至柔和散射光处，避免暴晒加速衰老",
                    "修剪：花梗下 2 节处短截残花，减少养分消耗"
                )
                else -> listOf(
                    "控水：保持微润不积水，防止花苞闷根脱落",
                    "施肥：花苞显色后停肥，显色前每周一次磷钾叶面肥",
                    "光照：固定朝向采光，避免频繁大幅度挪动",
                    "温差：夜间远离暖气/空调风口，维持 15~22℃"
                )
            }
            // The title joins plant name and goal, for example "$plantName · 花后复壮". checkedMask
            // defaults to 0, meaning no step ticked.
            return BloomPrescriptionEntity(
                plantId = plantId, plantName = plantName, stage = stage, goal = goal,
                title = "$plantName · $goal", stepWater = water, stepFertilize = feed, stepLight = light, stepPrune = care,
                checkedMask = checkedMask
            )
        }
    }
}
