/*
 * Drives the discover tab's plant list, the add-plant screen and the plant detail screen, checking
 * stats, search and tag filters, pinning, custom tags, photo picking and care logging. Screens
 * opened from the list are rebuilt with Robolectric.buildActivity from the intent the main
 * activity recorded, so the test can press buttons on them while the list stays open behind. Data
 * changed through db or on those screens must flow back into the open list, which is why row reads
 * are polled with waitUntil. The helpers read the rows, names and the four stat counters, and
 * click an item in the most recent AlertDialog's list.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PlantsTest : AppTest() {

    /**
     * Opens the discover tab by its tab id and tag and returns its root view.
     */
    private fun MainActivity.plants(): View = showTab(R.id.tab_discover, "discover")

    private fun View.rows(): List<View> = findViewById<RecyclerView>(R.id.rv_plants).itemViews()

    private fun View.names() = rows().map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun View.row(name: String) = rows().first { it.findViewById<TextView>(R.id.tv_name).text == name }

    /**
     * The counters come in the order total, healthy, dormant, sick.
     */
    private fun View.stats() = listOf(R.id.tv_stat_total, R.id.tv_stat_healthy, R.id.tv_stat_dormant, R.id.tv_stat_sick)
        .map { findViewById<TextView>(it).text.toString() }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The pattern M/d does not zero-pad, so 7 March reads 3/7; it must match the care hint of a
     * plant cared for today, and it is recomputed on every read.
     */
    private val today get() = SimpleDateFormat("M/d", Locale.CHINA).format(Date())

    /**
     * Clicks the item at the given position in the latest dialog's list and then idles so that the
     * choice's effects land before the caller asserts; position 0 is the first option.
     */
    private fun dialogChoose(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, 0)
        idle()
    }

    @Test
    fun listShowsStatsRecordCountsLastCareAndSwitchesToGrid() {
        val plants = launchMain().plants()
        // Both seeded plants start healthy, so the counters read total 2, healthy 2, dormant 0,
        // sick 0.
        waitUntil("the plants") { plants.stats() == listOf("2", "2", "0", "0") && plants.rows().size == 2 }
        val orchid = plants.row("蝴蝶兰·大辣椒")
        // A plant with no care logs shows a zero record count and the "not cared for" hint instead
        // of a date.
        assertEquals("0 条记录", orchid.text(R.id.tv_record_count))
        assertEquals("未养护", orchid.text(R.id.tv_care_hint))
        assertEquals("现蕾期 · 健康", orchid.text(R.id.tv_status))
        // A healthy plant's status dot is filled with brand_primary.
        assertEquals(app.getColor(R.color.brand_primary),
            (orchid.findViewById<View>(R.id.dot_status).background as GradientDrawable).color!!.defaultColor)

        // A water log and a status change to dormant are written behind the screen; the row then
        // counts one record, shows today's date, and the counters move one plant from healthy to
        // dormant.
        runBlocking {
            val plant = db.plantDao().observePlants().first().first { it.name == "蝴蝶兰·大辣椒" }
            db.careLogDao().insert(CareLogEntity(plantId = plant.id, type = "water"))
            db.plantDao().update(plant.copy(lastCareAt = System.currentTimeMillis(), healthStatus = "dormant"))
        }
        waitUntil("the care record") { plants.row("蝴蝶兰·大辣椒").text(R.id.tv_record_count) == "1 条记录" }
        assertEquals(today, plants.row("蝴蝶兰·大辣椒").text(R.id.tv_care_hint))
        assertEquals(listOf("2", "1", "1", "0"), plants.stats())

        val rv = plants.findViewById<RecyclerView>(R.id.rv_plants)
        // The two view buttons swap the layout manager between grid and a non-grid layout on the
        // same RecyclerView.
        plants.findViewById<View>(R.id.btn_view_grid).performClick()
        assertTrue(rv.layoutManager is GridLayoutManager)
        plants.findViewById<View>(R.id.btn_view_list).performClick()
        assertFalse(rv.layoutManager is GridLayoutManager)
    }

    @Test
    fun searchByNameAndFilterByTag() {
        val plants = launchMain().plants()
        waitUntil("the plants") { plants.rows().size == 2 }
        // The padded query still matches, so spaces around the search text are trimmed before
        // matching by name.
        plants.findViewById<TextView>(R.id.et_search).text = " 长寿 "
        idle()
        assertEquals(listOf("长寿花·金狐狸"), plants.names())
        plants.findViewById<TextView>(R.id.et_search).text = "玫瑰"
        idle()
        // A query that matches nothing shows the empty view instead of the list; clearing the
        // query restores the list.
        assertEquals(emptyList<String>(), plants.names())
        assertTrue(plants.findViewById<View>(R.id.empty_plants).isShown)
        plants.findViewById<TextView>(R.id.et_search).text = ""
        idle()
        assertTrue(plants.findViewById<View>(R.id.rv_plants).isShown)
        assertFalse(plants.findViewById<View>(R.id.empty_plants).isShown)
        val chips = plants.findViewById<ViewGroup>(R.id.chip_filter_row)
        // A tag chip keeps only plants carrying that tag; 全部 shows every plant again.
        chips.byText("兰科").performClick()
        idle()
        assertEquals(listOf("蝴蝶兰·大辣椒"), plants.names())
        chips.byText("全部").performClick()
        idle()
        assertEquals(2, plants.names().size)
    }

    @Test
    fun pinMovesAPlantToTheTopAndUnpinMovesItBack() {
        val plants = launchMain().plants()
        waitUntil("the plants") { plants.rows().size == 2 }
        // Pinning the plant currently listed last makes the move to the top observable.
        val last = plants.names().last()
        plants.row(last).findViewById<View>(R.id.btn_pin).performClick()
        waitUntil("the pinned plant first") { plants.names().first() == last }
        // The pin icon is fully opaque when pinned and dimmed to 0.35 when not; unpinning returns
        // the plant to its unpinned place at the end.
        assertEquals(1f, plants.row(last).findViewById<ImageView>(R.id.btn_pin).alpha)
        plants.row(last).findViewById<View>(R.id.btn_pin).performClick()
        waitUntil("the plant back") { plants.names().last() == last }
        assertEquals(0.35f, plants.row(last).findViewById<ImageView>(R.id.btn_pin).alpha)
    }

    private fun openAddScreen(main: MainActivity): AddPlantActivity {
        main.tab("discover").findViewById<View>(R.id.btn_add).performClick()
        // The add button starts the screen for a result, so the request is taken from
        // nextStartedActivityForResult.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(AddPlantActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AddPlantActivity::class.java, intent).setup().get()
    }

    @Test
    fun addingAPlantNeedsANameAndStoresItWithTagsStageAndItsPrescription() {
        val main = launchMain()
        val plants = main.plants()
        val add = openAddScreen(main)
        // Submitting without a name is refused with a toast, and the date field starts on today in
        // yyyy-MM-dd form.
        add.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals("请填写植物名称", lastToast())
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()), add.findViewById<TextView>(R.id.tv_added_date).text)

        add.findViewById<TextView>(R.id.et_name).text = "茉莉"
        // A preset tag and a growth-stage chip are chosen before submitting, along with a note.
        add.findViewById<View>(R.id.chip_presets).byText("阳台").performClick()
        add.findViewById<View>(R.id.chip_grow_stage).byText("盛花期").performClick()
        add.findViewById<TextView>(R.id.et_note).text = "放在东窗"
        add.findViewById<View>(R.id.btn_submit).performClick()
        waitUntil("the add screen to close") { add.isFinishing }

        val saved = runBlocking { db.plantDao().observePlants().first() }.first { it.name == "茉莉" }
        // The note is stored as the plant's description, the tag in its tag list and the chosen
        // stage as growStage.
        assertEquals(listOf("阳台"), saved.tagList())
        assertEquals("盛花期", saved.growStage)
        assertEquals("放在东窗", saved.description)
        // Adding a plant also creates a prescription for it, titled with the plant name and the
        // goal 日常促花.
        val rx = runBlocking { db.bloomPrescriptionDao().observeAll().first() }.first { it.plantId == saved.id }
        assertEquals("茉莉 · 日常促花", rx.title)
        waitUntil("the new plant in the list") { plants.names().contains("茉莉") }
        assertEquals("3", plants.text(R.id.tv_stat_total))
    }

    @Test
    fun aCustomTagIsOfferedNextTimeAndCanBeRemoved() {
        val main = launchMain()
        main.plants()
        val first = openAddScreen(main)
        first.findViewById<View>(R.id.btn_manage_tags).performClick()
        // With no custom tags stored, managing tags only shows a toast.
        assertEquals("还没有自定义标签", lastToast())
        first.findViewById<TextView>(R.id.et_tag).text = "香花"
        // Adding a custom tag also selects it on the current screen.
        first.findViewById<View>(R.id.btn_add_tag).performClick()
        assertEquals(listOf("香花"), first.findViewById<View>(R.id.chip_selected).texts())

        val next = openAddScreen(main)
        // A custom tag added on one add screen is offered as a preset on the next one.
        assertTrue(next.findViewById<View>(R.id.chip_presets).texts().contains("香花"))
        next.findViewById<View>(R.id.btn_manage_tags).performClick()
        // Choosing the first entry of the manage dialog removes the tag; a third add screen proves
        // the removal was stored and not only hidden.
        dialogChoose(0)
        assertFalse(next.findViewById<View>(R.id.chip_presets).texts().contains("香花"))
        assertFalse(openAddScreen(main).findViewById<View>(R.id.chip_presets).texts().contains("香花"))
    }

    @Test
    fun aPhotoPickedFromTheGalleryIsKeptAsACopyAndTheCameraWritesToTheFileProvider() {
        val main = launchMain()
        main.plants()
        val add = openAddScreen(main)
        val picked = Uri.parse("content://media/external/images/42")
        // The picked content URI is backed by a three-byte stream so the saved copy can be
        // compared byte for byte.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        add.findViewById<View>(R.id.box_avatar).performClick()
        // The first choice of the photo dialog is the gallery, which starts an ACTION_GET_CONTENT
        // request.
        dialogChoose(0)
        val request = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        // Delivering the picked URI hides the "add photo" hint.
        assertFalse(add.findViewById<View>(R.id.tv_avatar_hint).isShown)

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        add.findViewById<View>(R.id.box_avatar).performClick()
        // With the camera permission granted, the second choice starts an image capture whose
        // output URI uses the app's file provider authority.
        dialogChoose(1)
        val capture = shadowOf(add).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val shot = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.example.androidemptyproject.fileprovider", shot.authority)

        add.findViewById<TextView>(R.id.et_name).text = "绣球"
        add.findViewById<View>(R.id.btn_submit).performClick()
        waitUntil("the add screen to close") { add.isFinishing }
        // No capture result is delivered, so the cover stays the gallery pick: a file under
        // filesDir holding the same three bytes, a copy rather than the content URI itself.
        val cover = runBlocking { db.plantDao().observePlants().first() }.first { it.name == "绣球" }.coverUri!!
        val copy = File(Uri.parse(cover).path!!)
        assertTrue(copy.path.startsWith(app.filesDir.path))
        assertEquals(listOf<Byte>(1, 2, 3), copy.readBytes().toList())
    }

    private fun openDetail(main: MainActivity, name: String): PlantDetailActivity {
        // Waits for both seeded rows before clicking, because the row is looked up by name.
        val plants = main.plants()
        waitUntil("the plants") { plants.rows().size == 2 }
        plants.row(name).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(PlantDetailActivity::class.java, intent).setup().get()
            .also { detail -> waitUntil("the plant") { detail.findViewById<TextView>(R.id.tv_name).text == name } }
    }

    @Test
    fun detailRecordsCareThatTheListCountsWithTheDate() {
        val main = launchMain()
        val detail = openDetail(main, "长寿花·金狐狸")
        assertEquals("萌芽期 · 健康", detail.findViewById<TextView>(R.id.tv_status).text)
        // Tags are shown each prefixed with # and separated by two spaces.
        assertEquals("#多肉花卉  #短日照", detail.findViewById<TextView>(R.id.tv_sub).text)
        assertTrue(detail.findViewById<View>(R.id.empty_logs).isShown)
        // Watering adds a log shown as 浇水 in the detail list, confirms it with a toast, and raises
        // the list's record count to 1 with today's date.
        detail.findViewById<View>(R.id.btn_water).performClick()
        waitUntil("the log") { detail.findViewById<View>(R.id.rv_logs).texts().contains("浇水") }
        waitUntil("the toast") { lastToast() == "已记录浇水" }

        val plants = main.tab("discover")
        waitUntil("the record count") { plants.row("长寿花·金狐狸").text(R.id.tv_record_count) == "1 条记录" }
        assertEquals(today, plants.row("长寿花·金狐狸").text(R.id.tv_care_hint))
    }

    @Test
    fun detailChangesStatusAndDeletesThePlantWithItsLogs() {
        val main = launchMain()
        val detail = openDetail(main, "长寿花·金狐狸")
        detail.findViewById<View>(R.id.btn_status).performClick()
        // The third option of the status dialog marks the plant sick, moving one plant from
        // healthy to sick and logging the change.
        dialogChoose(2)
        val plants = main.tab("discover")
        waitUntil("the sick count") { plants.stats() == listOf("2", "1", "0", "1") }
        waitUntil("the status log") { detail.findViewById<View>(R.id.rv_logs).texts().containsAll(listOf("状态", "生病")) }
        // The id is read before deletion so the plant's logs can still be queried afterwards.
        val id = runBlocking { db.plantDao().observePlants().first() }.first { it.name == "长寿花·金狐狸" }.id

        detail.findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the detail to close") { detail.isFinishing }
        waitUntil("the plant gone") { plants.names() == listOf("蝴蝶兰·大辣椒") }
        assertEquals(emptyList<CareLogEntity>(), runBlocking { db.careLogDao().logsForPlant(id).first() })
    }
}
