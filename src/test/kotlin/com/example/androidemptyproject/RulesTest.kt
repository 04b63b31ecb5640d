/*
 * Plain JVM checks, with no Robolectric base class, of the level arithmetic, the growth-stage
 * cycle, the per-goal prescription steps with their checked-step bitmask, tag splitting, care
 * category grouping and finding the first image in HTML. Each test calls the helpers directly with
 * fixed inputs.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.MineLevelHelper
import com.example.androidemptyproject.data.MockPrescriptionApi
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.HtmlImageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The plain rules that the jobs rest on. */
class RulesTest {

    @Test
    fun mineLevelCountsStreakPlantsAndCareAndDaysToTheNextLevel() {
        // For streak 14, 10 plants and 30 care records the level is 7, with 7 days to the next;
        // all zeros give the minimum level 1; a streak of 1400 caps at 99 with no days left.
        assertEquals(7, MineLevelHelper.computeLevel(14, 10, 30))
        assertEquals(7, MineLevelHelper.daysToNextLevel(14, 10, 30))
        assertEquals(1, MineLevelHelper.computeLevel(0, 0, 0))
        assertEquals(99, MineLevelHelper.computeLevel(7 * 200, 0, 0))
        assertEquals(0, MineLevelHelper.daysToNextLevel(7 * 200, 0, 0))
    }

    @Test
    fun stagesCycleAndAnUnknownStageRestarts() {
        // From 萌芽期 the stages run through four steps and wrap back to 萌芽期; any unknown stage
        // restarts at 萌芽期.
        val seen = generateSequence("萌芽期") { MockPrescriptionApi.nextStage(it) }.take(5).toList()
        assertEquals(listOf("萌芽期", "现蕾期", "盛花期", "花后休眠", "萌芽期"), seen)
        assertEquals("萌芽期", MockPrescriptionApi.nextStage("?"))
    }

    @Test
    fun eachGoalGetsItsOwnFourStepsAndTheMaskCountsOnlyThoseSteps() {
        val leaf = MockPrescriptionApi.buildPrescription(1, "兰", "现蕾期", "只长叶不开花")
        assertEquals("兰 · 只长叶不开花", leaf.title)
        // For this goal the fourth slot, stepPrune, holds a temperature-difference step; only the
        // 花后复壮 goal puts pruning there.
        assertEquals(listOf("控水", "施肥", "光照", "温差"), listOf(leaf.stepWater, leaf.stepFertilize, leaf.stepLight, leaf.stepPrune).map { it.substringBefore("：") })
        assertEquals("修剪", MockPrescriptionApi.buildPrescription(1, "兰", "盛花期", "花后复壮").stepPrune.substringBefore("："))
        val other = MockPrescriptionApi.buildPrescription(1, "兰", "现蕾期", "日常促花")
        // 日常促花 shares its light step with 花苞消苞防护.
        assertEquals(MockPrescriptionApi.buildPrescription(1, "兰", "现蕾期", "花苞消苞防护").stepLight, other.stepLight)
        // The mask is 0b110101, but only bits 0 to 3, one per step, are counted: bits 0 and 2, so
        // 2.
        assertEquals(2, other.copy(checkedMask = 0b110000 or 0b101).checkedCount())
        // Mask 5 is 0b0101, so steps 0 and 2 are checked and steps 1 and 3 are not.
        assertEquals(listOf(true, false, true, false), (0..3).map { other.copy(checkedMask = 5).isStepChecked(it) })
    }

    @Test
    fun tagsSplitOnCommasWithoutBlanks() {
        // Tags are split on commas, trimmed, and blank pieces are dropped; a plant with no tags
        // gives an empty list.
        assertEquals(listOf("促花", "兰科"), PlantEntity(name = "兰", tags = " 促花, ,兰科,").tagList())
        assertEquals(emptyList<String>(), PlantEntity(name = "兰").tagList())
    }

    @Test
    fun careTypesGroupByKnownCodeAndSortUnknownLast() {
        // Codes 1 and 4 keep their own group keys while null and the unknown 9 both fall into
        // "other"; sorting puts the code keys first and "other" last.
        val keys = listOf(4, null, 1, 9).map { CareParentTypeLabels.groupKey(it) }
        assertEquals(listOf("1", "4", "other"), CareParentTypeLabels.sortKeys(keys.toSet()))
        assertEquals(listOf("观花植物", "果蔬", "其他"), listOf("1", "4", "other").map { CareParentTypeLabels.label(it) })
    }

    @Test
    fun theFirstImageOfTheHtmlIsFound() {
        // Tag and attribute names match in any case and either quote style; only the first image's
        // src is returned, and null comes back when there is no image or no HTML.
        assertEquals("http://h/a.png", HtmlImageUtil.firstImageUrl("<p>x</p><IMG alt='a' SRC=\"http://h/a.png\"><img src='b.png'>"))
        assertNull(HtmlImageUtil.firstImageUrl("<p>no image</p>"))
        assertNull(HtmlImageUtil.firstImageUrl(null))
    }
}
