/*
 * Robolectric tests of the guide tab and the article screen against GuideStub's answers. They
 * cover module tabs from the server or from a fixed list when offline, care type chips with search
 * and inline articles, wiki categories, the planting calendar with regions and a solar-term card,
 * and links from calendar plants to articles. They also cover article loading with its failure
 * toasts, and turning an article into a prescription that home shows. Private extension helpers
 * read names and titles off the view tree, and every asynchronous load is awaited with waitUntil
 * rather than checked once.
 */
package com.example.androidemptyproject

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.main.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GuideTest : AppTest() {

    /**
     * Every test reaches the guide through this helper, which switches to the guide tab and
     * returns its view.
     */
    private fun MainActivity.guide(): View = showTab(R.id.tab_category, "category")

    private fun View.modules() = findViewById<ViewGroup>(R.id.module_row).texts()

    /**
     * Only tv_name views that are shown are counted, so hidden rows are left out.
     */
    private fun View.sideNames() = findViewById<View>(R.id.rv_plants_side).descendants()
        .filter { it.id == R.id.tv_name && it.isShown }.map { (it as TextView).text.toString() }.toList()

    private fun View.detailTitle() = findViewById<TextView>(R.id.tv_detail_title).text.toString()

    private fun View.openModule(label: String) {
        // Clicks the first view under module_row that has a tag and whose texts include label; an
        // untagged view holding that text is passed over.
        findViewById<ViewGroup>(R.id.module_row).descendants().first { it.tag != null && it.texts().contains(label) }.performClick()
    }

    private fun RecyclerView.month(position: Int): View? {
        // RecyclerView only lays out rows near the visible range, so the row is scrolled to and
        // idle is called before the holder is looked up. Null means the row still has no view.
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun startArticle(intent: Intent) = Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get()

    @Test
    fun moduleTabsComeFromTheServerOrTheFixedListWhenItFails() {
        val guide = launchMain().guide()
        waitUntil("the server's modules") { guide.modules() == listOf("新手入门", "养护百科", "种花月历", "种菜月历") }

        // With GuideStub stopped, the tab falls back to a fixed list whose labels differ from the
        // server's, which shows which source was used.
        GuideStub.stop()
        try {
            val offline = launchMain().guide()
            waitUntil("the fixed modules") { offline.modules() == listOf("园艺入门", "养护指南", "种花日历", "种菜日历") }
        } finally {
            // The finally block starts GuideStub again even when the wait fails, so later tests
            // still get answers.
            GuideStub.start()
        }
    }

    @Test
    fun careShowsTypeChipsWithCountsSearchAndTheFirstArticleInline() {
        val guide = launchMain().guide()
        val types = guide.findViewById<View>(R.id.type_row)
        // The chips follow CareParentTypeLabels' order and labels, each followed by a number.
        waitUntil("the type chips") { types.texts() == listOf("观花植物 3", "观叶植物 2", "多肉植物 1", "果蔬 2") }
        assertEquals(listOf("月季", "茉莉", "绣球"), guide.sideNames())
        // The first article of the care list opens inline without any tap.
        waitUntil("the first article") { guide.detailTitle() == "月季四季养护要点" }
        assertEquals("👁 1280  ♥ 96", guide.findViewById<TextView>(R.id.tv_detail_stats).text)
        assertTrue(guide.findViewById<View>(R.id.iv_detail_cover).isShown)
        // The HTML reaches the WebView through loadDataWithBaseURL, which the shadow records.
        assertTrue(shadowOf(guide.findViewById<WebView>(R.id.web_detail)).lastLoadDataWithBaseURL.data.contains("第一片五叶"))

        guide.openModule("新手入门")
        waitUntil("the wiki article") { guide.detailTitle() == "家庭配土入门" }
        // Returning to the care module selects its first entry again, shown as the only side row
        // with a background.
        guide.openModule("养护百科")
        waitUntil("care's first article again") { guide.detailTitle() == "月季四季养护要点" }
        assertEquals(listOf("月季"), guide.findViewById<RecyclerView>(R.id.rv_plants_side).itemViews()
            .filter { it.background != null }.map { it.findViewById<TextView>(R.id.tv_name).text.toString() })

        // The side list filters by name as the search text changes, e.g. "茉" leaves only 茉莉.
        guide.findViewById<TextView>(R.id.et_search).text = "茉"
        idle()
        assertEquals(listOf("茉莉"), guide.sideNames())
        (guide.findViewById<View>(R.id.rv_plants_side).byText("茉莉").parent as View).performClick()
        waitUntil("its article") { guide.detailTitle() == "茉莉不开花的三个原因" }
        assertTrue("the HTML's first image stands as cover", guide.findViewById<View>(R.id.iv_detail_cover).isShown)

        // The search is cleared first, so that the 果蔬 chip's list is not also filtered by "茉".
        guide.findViewById<TextView>(R.id.et_search).text = ""
        types.byText("果蔬 2").performClick()
        idle()
        assertEquals(listOf("番茄", "草莓"), guide.sideNames())
    }

    @Test
    fun wikiSelectsItsFirstCategoryAndShowsItsArticle() {
        val guide = launchMain().guide()
        waitUntil("the modules") { guide.modules().contains("新手入门") }
        guide.openModule("新手入门")
        waitUntil("the wiki article") { guide.detailTitle() == "家庭配土入门" }
        assertEquals(listOf("配土与换盆", "浇水基础", "病虫害防治"), guide.sideNames())
        // The wiki module hides the care module's search box and type chips.
        assertFalse(guide.findViewById<View>(R.id.et_search).isShown)
        assertFalse(guide.findViewById<View>(R.id.type_scroll).isShown)
    }

    @Test
    fun calendarShowsRegionsClimateSolarCardAndMonthsInOrder() {
        val guide = launchMain().guide()
        waitUntil("the modules") { guide.modules().contains("种花月历") }
        guide.openModule("种花月历")
        val months = guide.findViewById<RecyclerView>(R.id.rv_calendar)
        waitUntil("twelve months") { months.adapter?.itemCount == 12 }
        // In the calendar, type_row holds the region chips instead of care types, seven in all.
        assertEquals(7, guide.findViewById<ViewGroup>(R.id.type_row).childCount)
        assertTrue(guide.findViewById<TextView>(R.id.tv_climate).text.startsWith("华北："))
        // The card shows the term that SolarTermTips gives for the current date.
        assertEquals(SolarTermTips.currentTerm().name, guide.findViewById<TextView>(R.id.tv_solar_title).text)
        // The rows run from 1 to 12 in position order, e.g. position 0 shows "1".
        assertEquals((1..12).map { "$it" }, (0 until 12).map { months.month(it)!!.findViewById<TextView>(R.id.tv_month_num).text })
        assertTrue(months.month(0)!!.texts().containsAll(listOf("🌱 播种", "三色堇", "矮牵牛")))

        // Picking another region reloads both the climate line and the months.
        guide.findViewById<View>(R.id.type_row).byText("🌴 华南").performClick()
        waitUntil("the south's climate") { guide.findViewById<TextView>(R.id.tv_climate).text.startsWith("华南：") }
        waitUntil("the south's January") { months.month(0)?.texts()?.contains("百日草") == true }

        guide.findViewById<View>(R.id.btn_close_solar).performClick()
        assertFalse(guide.findViewById<View>(R.id.card_solar).isShown)
        // A fresh MainActivity opens the calendar with the card already GONE, so the dismissal
        // outlives the activity.
        val again = launchMain().guide()
        waitUntil("the modules") { again.modules().contains("种花月历") }
        again.openModule("种花月历")
        idle()
        assertEquals(View.GONE, again.findViewById<View>(R.id.card_solar).visibility)
    }

    @Test
    fun aCalendarPlantOpensItsCareArticleOrSaysThereIsNone() {
        val main = launchMain()
        val guide = main.guide()
        // Waits for the care type chips before opening the calendar, so care data has loaded by
        // the time plants are tapped.
        waitUntil("the care lookup") { guide.findViewById<View>(R.id.type_row).texts().isNotEmpty() }
        guide.openModule("种花月历")
        val months = guide.findViewById<RecyclerView>(R.id.rv_calendar)
        waitUntil("twelve months") { months.adapter?.itemCount == 12 }
        // Position 2 is the third month row, labelled 3.
        val march = months.month(2)!!
        march.byText("月季").performClick()
        waitUntil("the article to open") { shadowOf(main).peekNextStartedActivity() != null }
        // The started intent carries the article's id under article_id; here 月季 leads to article
        // 1.
        assertEquals(1, shadowOf(main).nextStartedActivity.getIntExtra("article_id", -1))
        march.byText("向日葵").performClick()
        // A plant without care details gives this toast instead of an article.
        assertEquals("暂无该植物的养护详情", lastToast())

        guide.openModule("种菜月历")
        waitUntil("the vegetable months") { months.month(2)?.texts()?.contains("草莓") == true }
        months.month(2)!!.byText("草莓").performClick()
        // In the vegetable calendar, 草莓 gives the different toast "暂无文章", after an asynchronous
        // wait.
        waitUntil("the no-article toast") { lastToast() == "暂无文章" }
    }

    @Test
    fun articleShowsByIdAndClosesWithoutIdOrServer() {
        val article = startArticle(Intent(app, ArticleDetailActivity::class.java).putExtra("article_id", 3))
        waitUntil("the article") { article.findViewById<TextView>(R.id.tv_title).text == "茉莉不开花的三个原因" }
        assertEquals("👁 870  ♥ 54", article.findViewById<TextView>(R.id.tv_stats).text)
        assertFalse(article.findViewById<View>(R.id.iv_cover).isShown)
        assertTrue(shadowOf(article.findViewById<WebView>(R.id.web_content)).lastLoadDataWithBaseURL.data.contains("只长叶"))

        // Without an article_id extra, the screen is already finishing when setup returns.
        assertTrue(startArticle(Intent(app, ArticleDetailActivity::class.java)).isFinishing)

        // An id the server doesn't know closes the screen with a toast that names the id.
        val unknown = startArticle(Intent(app, ArticleDetailActivity::class.java).putExtra("article_id", 99))
        waitUntil("the unknown article to close") { unknown.isFinishing }
        assertEquals("文章 99 不存在", lastToast())

        GuideStub.stop()
        try {
            val offline = startArticle(Intent(app, ArticleDetailActivity::class.java).putExtra("article_id", 3))
            waitUntil("the screen to close") { offline.isFinishing }
            // The message starts with the prefix FlowerBaodianRepository gives to an I/O failure.
            assertTrue(lastToast()!!.startsWith("网络不可用"))
        } finally {
            GuideStub.start()
        }
    }

    @Test
    fun anArticleFromHomeMakesAPrescriptionThatHomeShows() {
        val main = launchMain()
        val home = main.tab("home")
        // Switches home to diary mode and its 广场 feed, where wiki articles are listed.
        home.findViewById<View>(R.id.btn_mode_diary).performClick()
        home.byText("广场").performClick()
        val feed = home.findViewById<View>(R.id.rv_feed)
        waitUntil("wiki articles") { feed.texts().contains("家庭配土入门") }
        (feed.byText("家庭配土入门").parent as View).performClick()
        // Starts the article screen from the intent home fired, as the system would.
        val article = startArticle(shadowOf(main).nextStartedActivity)
        waitUntil("the article") { article.findViewById<TextView>(R.id.tv_title).text == "家庭配土入门" }
        article.findViewById<View>(R.id.btn_article_to_rx).performClick()
        // The prescription button saves a new prescription and confirms with this toast.
        waitUntil("the toast") { lastToast() == "已生成花期处方，可在「花期」首页查看与打卡" }

        home.findViewById<View>(R.id.btn_mode_rx).performClick()
        waitUntil("the new card") { home.findViewById<View>(R.id.rv_prescriptions).texts().contains("《家庭配土入门》· 养护处方") }
        // Reads the database directly: the prescription made from an article has goal 文章转处方 and a
        // generated plant id above 0.
        val rx = runBlocking { db.bloomPrescriptionDao().observeAll().first() }.first { it.goal == "文章转处方" }
        assertTrue(rx.plantId > 0)
    }
}
