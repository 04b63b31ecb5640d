/*
 * Drives the home tab of the launched main screen under Robolectric and checks the prescription
 * cards, the stage-advance flow, the diary gallery with its feed modes, the monthly banner and the
 * jump to the flower calendar. Each test starts from launchMain(), finds views by id or by visible
 * text, and polls with waitUntil before asserting because list rows, toasts and database writes
 * show up asynchronously. The inherited db handle works both ways: it changes data behind the
 * screen (deleting plants, inserting a diary) and checks what the screen wrote (care logs, diary
 * titles, plant stages). The three extensions below read the prescription list's item views, pick
 * one card by its exact title and read that card's progress line.
 */
package com.example.androidemptyproject

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.google.gson.JsonParser
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /**
     * Callers poll this inside waitUntil rather than reading it once, because the cards appear
     * only after the prescriptions load.
     */
    private fun View.cards(): List<View> = findViewById<RecyclerView>(R.id.rv_prescriptions).itemViews()

    /**
     * first throws when no card carries exactly this title, so a missing card fails the test at
     * this call instead of yielding null.
     */
    private fun View.card(title: String): View = cards().first { it.findViewById<TextView>(R.id.tv_rx_title).text == title }

    private fun View.progress() = findViewById<TextView>(R.id.tv_rx_progress_text).text.toString()

    @Test
    fun firstStartSeedsTwoPlantsAndOnePrescriptionWithTwoStepsTicked() {
        val home = launchMain().tab("home")
        // On a fresh start the seed produces exactly one prescription card; every assertion below
        // depends on that card being laid out first.
        waitUntil("the seeded card") { home.cards().size == 1 }
        val card = home.card("蝴蝶兰·大辣椒 · 花苞消苞防护")
        // The progress line counts ticked steps out of the four; the seeded prescription has steps
        // 1 and 2 ticked, so it reads 2 / 4.
        assertEquals("调控完成度：2 / 4 项", card.progress())
        assertEquals(listOf(true, true, false, false), listOf(R.id.cb_step_1, R.id.cb_step_2, R.id.cb_step_3, R.id.cb_step_4)
            .map { card.findViewById<CheckBox>(it).isChecked })
        // Two plants are seeded even though only one of them gets a prescription card.
        assertEquals(2, runBlocking { db.plantDao().observePlants().first() }.size)
    }

    @Test
    fun generateMakesACardForTheChosenPlantAndGoalOrAsksForAPlant() {
        val home = launchMain().tab("home")
        // The plant chip's text carries the stage in brackets, but the generated card title is
        // only the plant name joined to the goal with " · ".
        home.byText("长寿花·金狐狸(萌芽期)").performClick()
        home.byText("花后复壮").performClick()
        home.findViewById<View>(R.id.btn_generate_rx).performClick()
        waitUntil("the new card") { home.cards().any { it.findViewById<TextView>(R.id.tv_rx_title).text == "长寿花·金狐狸 · 花后复壮" } }
        waitUntil("the toast") { lastToast() == "已为「长寿花·金狐狸」生成 4 维促花处方" }
        // A freshly generated prescription starts with no steps ticked.
        assertEquals("调控完成度：0 / 4 项", home.card("长寿花·金狐狸 · 花后复壮").progress())
        // Only the goal changes here; no plant chip is clicked, so the second card uses the plant
        // still selected from the first generation, making three cards with the seed.
        home.byText("只长叶不开花").performClick()
        home.findViewById<View>(R.id.btn_generate_rx).performClick()
        waitUntil("all three cards laid out") { home.cards().size == 3 }
        // Ticking step 3 on the seeded card moves it from 2 to 3 ticked and checks that the older
        // card still responds after two new cards were added above or below it.
        home.card("蝴蝶兰·大辣椒 · 花苞消苞防护").findViewById<CheckBox>(R.id.cb_step_3).performClick()
        waitUntil("the last card ticked") { home.card("蝴蝶兰·大辣椒 · 花苞消苞防护").progress() == "调控完成度：3 / 4 项" }

        // Deleting every plant straight through the DAO must also empty the plant chip group on
        // the open screen.
        runBlocking { db.plantDao().observePlants().first().forEach { db.plantDao().delete(it.id) } }
        waitUntil("no plant chips") { home.findViewById<android.view.ViewGroup>(R.id.chip_rx_plants).childCount == 0 }
        home.findViewById<View>(R.id.btn_generate_rx).performClick()
        // Read without waiting, so the refusal toast must be raised synchronously by the click
        // when no plant is available.
        assertEquals("请先在植物页添加盆栽", lastToast())
    }

    @Test
    fun tickingAStepMovesTheCardsProgress() {
        val home = launchMain().tab("home")
        waitUntil("the seeded card") { home.cards().size == 1 }
        // Ticking the unticked step 3 raises the count to 3; clicking the ticked step 1 then
        // unticks it, dropping back to 2.
        home.cards()[0].findViewById<CheckBox>(R.id.cb_step_3).performClick()
        waitUntil("3 ticked") { home.cards()[0].progress() == "调控完成度：3 / 4 项" }
        home.cards()[0].findViewById<CheckBox>(R.id.cb_step_1).performClick()
        waitUntil("2 ticked") { home.cards()[0].progress() == "调控完成度：2 / 4 项" }
        // Step 3 stays ticked after step 1 is changed, so each step's state is kept separately
        // rather than reset as a group.
        assertTrue(home.cards()[0].findViewById<CheckBox>(R.id.cb_step_3).isChecked)
    }

    @Test
    fun advancingNeedsTwoStepsThenMovesTheStageAndWritesLogAndDiary() {
        val home = launchMain().tab("home")
        waitUntil("the seeded card") { home.cards().size == 1 }
        // Unticking step 2 of the seed leaves only step 1 ticked, one short of the two that
        // advancing requires.
        home.cards()[0].findViewById<CheckBox>(R.id.cb_step_2).performClick()
        waitUntil("1 ticked") { home.cards()[0].progress() == "调控完成度：1 / 4 项" }
        home.cards()[0].findViewById<View>(R.id.btn_advance_stage).performClick()
        // Asserted at once: the refusal is a synchronous toast and nothing is written.
        assertEquals("请先执行并勾选至少 2 项处方步骤", lastToast())
        home.cards()[0].findViewById<CheckBox>(R.id.cb_step_2).performClick()
        waitUntil("2 ticked") { home.cards()[0].progress() == "调控完成度：2 / 4 项" }
        // With two steps ticked again, the same button now advances the stage.
        home.cards()[0].findViewById<View>(R.id.btn_advance_stage).performClick()

        // The evaluation line only becomes visible once the card is closed; afterwards the advance
        // button is hidden and the step boxes are disabled, so a closed card cannot be ticked or
        // advanced again.
        waitUntil("the card to close") { home.cards()[0].findViewById<View>(R.id.tv_rx_eval).isShown }
        val card = home.cards()[0]
        assertEquals("复花评估：4 维调控达标，已从「现蕾期」晋级「盛花期」", card.findViewById<TextView>(R.id.tv_rx_eval).text)
        assertFalse(card.findViewById<View>(R.id.btn_advance_stage).isShown)
        assertFalse(card.findViewById<CheckBox>(R.id.cb_step_1).isEnabled)
        // The seeded plant moves from 现蕾期 to 盛花期, the next stage in the cycle checked in
        // RulesTest.
        waitUntil("the advance toast") { lastToast() == "「蝴蝶兰·大辣椒」已推进至「盛花期」，并写入花期札记" }
        waitUntil("the new stage on the chip") { home.texts().contains("蝴蝶兰·大辣椒(盛花期)") }
        val plant = runBlocking { db.plantDao().observePlants().first() }.first { it.name == "蝴蝶兰·大辣椒" }
        val logs = runBlocking { db.careLogDao().logsForPlant(plant.id).first() }
        // Advancing writes exactly one care log for the plant, of type "status", and exactly one
        // diary entry, the milestone.
        assertEquals(listOf("status"), logs.map { it.type })
        assertEquals("【花期里程碑】蝴蝶兰·大辣椒 进入盛花期", runBlocking { db.diaryDao().observeAll().first() }.single().title)
        home.findViewById<View>(R.id.btn_mode_diary).performClick()
        // Switching to diary mode must show the milestone diary in the gallery feed.
        waitUntil("the milestone in the gallery") { home.findViewById<View>(R.id.rv_feed).texts().contains("【花期里程碑】蝴蝶兰·大辣椒 进入盛花期") }
    }

    @Test
    fun diaryModeLoadsGuideArticlesShowsDiariesAndRefreshes() {
        val main = launchMain()
        val home = main.tab("home")
        val feed = home.findViewById<RecyclerView>(R.id.rv_feed)
        home.findViewById<View>(R.id.btn_mode_diary).performClick()
        // With no diaries stored, diary mode starts on the empty-gallery view.
        waitUntil("the empty gallery") { home.findViewById<View>(R.id.tv_gallery_empty).isShown }
        // Switching to the square and straight back to my diary starts an article load that ends
        // after the gallery is already showing again.
        home.byText("广场").performClick()
        home.byText("我的日记").performClick()
        Thread.sleep(500) // the square's articles arrive after the gallery is shown
        idle()
        // Those late articles must not replace the empty gallery, so the feed stays hidden.
        assertTrue(home.findViewById<View>(R.id.tv_gallery_empty).isShown)
        assertFalse(feed.isShown)

        home.byText("广场").performClick()
        // The square lists the wiki articles only; care articles appear only under the 花友圈 tab.
        waitUntil("wiki articles") { feed.texts().contains("家庭配土入门") }
        assertFalse(feed.texts().contains("月季四季养护要点"))
        home.byText("花友圈").performClick()
        waitUntil("care articles") { feed.texts().contains("月季四季养护要点") }
        (feed.byText("月季四季养护要点").parent as View).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getIntExtra("article_id", -1))

        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Setting isRefreshing first lets the test see the screen switch it off again when the
        // reload finishes.
        swipe.isRefreshing = true
        // The listener is read through reflection from the private mListener field so that
        // onRefresh is called exactly as a swipe gesture would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the refresh to end") { !swipe.isRefreshing }

        // The diary is inserted behind the screen; selecting my diary must pick it up.
        runBlocking { db.diaryDao().insert(DiaryEntity(title = "第一朵花", content = "清晨开了\n第二行")) }
        home.byText("我的日记").performClick()
        waitUntil("the diary") { feed.texts().contains("第一朵花") }
        // The subtitle has the form "我 · <middle> · <first content line>", so the second content
        // line is left out.
        assertTrue(feed.texts().any { it.startsWith("我 · ") && it.endsWith(" · 清晨开了") })
        (feed.byText("第一朵花").parent as View).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun fabWritesADiaryThatShowsInTheGalleryAndRefusesABlankTitle() {
        val main = launchMain()
        val home = main.tab("home")
        home.findViewById<View>(R.id.btn_mode_diary).performClick()
        // The compose button starts WriteDiaryActivity, which is then built from the recorded
        // intent so the test can drive it directly.
        home.findViewById<View>(R.id.fab_compose).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WriteDiaryActivity::class.java.name, intent.component!!.className)
        val write = Robolectric.buildActivity(WriteDiaryActivity::class.java, intent).setup().get()
        // A title of spaces only is refused like an empty one, and the screen stays open.
        write.findViewById<TextView>(R.id.et_title).text = "   "
        write.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写标题", lastToast())
        assertFalse(write.isFinishing)
        write.findViewById<TextView>(R.id.et_title).text = "换盆记"
        write.findViewById<TextView>(R.id.et_content).text = "换了大一号的陶盆"
        write.findViewById<View>(R.id.btn_save).performClick()
        // Saving finishes the screen asynchronously, so the wait comes before the success toast is
        // checked.
        waitUntil("the diary screen to close") { write.isFinishing }
        assertEquals("已发布到本地日记", lastToast())
        // The open home gallery shows the new diary without any manual refresh.
        waitUntil("the diary in the gallery") { home.findViewById<View>(R.id.rv_feed).texts().contains("换盆记") }
    }

    @Test
    fun bannerShowsThisMonthsSowingTipAndStaysClosed() {
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the first element of
        // each row.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // The expected tip is read from stubs/guide_data.json: each 华北 row is an array of month
        // number and tip text, and the banner must show the entry for the current month.
        val rows = JsonParser().parse(File("stubs/guide_data.json").readText()).asJsonObject
            .getAsJsonObject("calendar").getAsJsonObject("flower_calendar").getAsJsonArray("华北")
        val sowing = rows.first { it.asJsonArray[0].asInt == month }.asJsonArray[1].asString
        val home = launchMain().tab("home")
        home.findViewById<View>(R.id.btn_mode_diary).performClick()
        val title = home.findViewById<TextView>(R.id.tv_banner_title)
        waitUntil("the server's tip") { title.text == "${month}月华北种花指南" }
        assertEquals(sowing, home.findViewById<TextView>(R.id.tv_banner_body).text)
        // Closing the banner hides it on this screen at once.
        home.findViewById<View>(R.id.btn_banner_close).performClick()
        assertFalse(home.findViewById<View>(R.id.banner_card).isShown)

        // A second launch must keep the banner GONE; idle(500) gives the tip time to load, so GONE
        // means the closed state was kept and not just that loading had not finished.
        val again = launchMain().tab("home")
        again.findViewById<View>(R.id.btn_mode_diary).performClick()
        idle(500)
        assertEquals(View.GONE, again.findViewById<View>(R.id.banner_card).visibility)
    }

    @Test
    fun calendarButtonOpensTheGuideOnTheFlowerCalendar() {
        val main = launchMain()
        // The calendar button switches the main screen to the category tab and hides home.
        main.tab("home").findViewById<View>(R.id.btn_calendar).performClick()
        idle()
        val guide = main.tab("category")
        assertFalse(main.tab("home").isShown)
        // The flower calendar shows one row per month, twelve in all, with its header, and the
        // climate line defaults to the 华北 region.
        waitUntil("the calendar months") { guide.findViewById<RecyclerView>(R.id.rv_calendar).adapter?.itemCount == 12 }
        assertTrue(guide.findViewById<View>(R.id.calendar_header).isShown)
        assertTrue(guide.findViewById<TextView>(R.id.tv_climate).text.startsWith("华北："))
        // The sleep lets the care categories, requested before the calendar, arrive; the region
        // row must still hold seven chips afterwards.
        Thread.sleep(300) // care's categories, asked for before the calendar, arrive meanwhile
        idle()
        val regions = guide.findViewById<android.view.ViewGroup>(R.id.type_row)
        assertEquals(7, regions.childCount)
        regions.byText("🌴 华南").performClick()
        waitUntil("the south's climate") { guide.findViewById<TextView>(R.id.tv_climate).text.startsWith("华南：") }
        // The module tab is found by its "flower_calendar" tag; its label in brand_primary marks
        // it as the selected module.
        val tab = guide.findViewById<android.view.ViewGroup>(R.id.module_row).descendants().first { it.tag == "flower_calendar" }
        assertEquals(main.getColor(R.color.brand_primary), tab.findViewById<TextView>(R.id.tv_label).currentTextColor)
    }
}
