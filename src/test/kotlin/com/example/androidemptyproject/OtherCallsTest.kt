/*
 * Covers two paths outside the main screens: the login screen's input checks and its result
 * intent, and a prescription made from an article with no plant, which is driven through
 * MockPrescriptionApi directly. The second test needs no UI, so it runs inside runBlocking and
 * reads results back through the same db the API writes to.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.widget.TextView
import com.example.androidemptyproject.data.MockPrescriptionApi
import com.example.androidemptyproject.ui.login.LoginActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OtherCallsTest : AppTest() {

    @Test
    fun loginStandInRefusesBlanksAndOtherwiseReportsSuccess() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<TextView>(R.id.btn_login)
        // The fields are checked in order, phone number first and then code, and the screen stays
        // open while either one is empty.
        button.performClick()
        assertEquals("请输入手机号", lastToast())
        login.findViewById<TextView>(R.id.et_phone).text = "13800000000"
        button.performClick()
        assertEquals("请输入验证码", lastToast())
        assertFalse(login.isFinishing)
        login.findViewById<TextView>(R.id.et_code).text = "1234"
        button.performClick()
        assertTrue(login.isFinishing)
        // Once both are filled, login finishes with RESULT_OK and an "extra_login_success" flag
        // set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("extra_login_success", false))
    }

    @Test
    fun anArticlePrescriptionWithNoPlantStillAdvancesIntoADiary() = runBlocking {
        val api = MockPrescriptionApi(app)
        api.generatePrescriptionFromArticle("配土")
        val rx = api.observePrescriptions().first().single()
        // An article-based prescription has no plant, so its plantId is 0 and it carries the
        // default plant name 我的花盆.
        assertEquals(0L, rx.plantId)
        assertEquals("我的花盆", rx.plantName)
        // advanceStage returns the new stage name and, even without a plant row, still marks the
        // prescription completed and writes the milestone diary under the default name.
        assertEquals("盛花期", api.advanceStage(rx))
        assertTrue(db.bloomPrescriptionDao().getById(rx.id)!!.completed)
        assertEquals("【花期里程碑】我的花盆 进入盛花期", db.diaryDao().observeAll().first().single().title)
    }
}
