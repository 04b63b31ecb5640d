package com.example.androidemptyproject

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.ui.main.MainActivity
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The guide server stand-in from stubs/, on a free port of this machine, named by guide.base.url. */
object GuideStub {
    private var process: Process? = null
    private var baseUrl = ""

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /** Starts the stub unless it runs, and points the app at it (another sandbox's stub may have moved it). */
    fun start() {
        if (process?.isAlive != true) {
            val port = ServerSocket(0).use { it.localPort }
            val p = ProcessBuilder("python3", File("stubs/guide_server.py").absolutePath, "--port", "$port")
                .redirectErrorStream(true).start()
            check(p.inputStream.bufferedReader().readLine()?.contains("listening") == true) { "guide stub did not start" }
            process = p
            baseUrl = "http://127.0.0.1:$port/"
        }
        System.setProperty("guide.base.url", baseUrl)
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val db get() = AppDatabase.get(app)

    @Before
    fun startGuideStub() = GuideStub.start()

    /** AppDatabase keeps one instance per process; each test's app gets a fresh database. */
    @After
    fun closeDatabase() {
        idle()
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Runs the main looper with the clock moving, so coroutine delays pass. */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { main -> waitUntil("seeded plants on Home") { main.tab("home").texts().any { it.contains("长寿花") } } }

    fun MainActivity.tab(tag: String): View = supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    fun MainActivity.showTab(id: Int, tag: String): View {
        findViewById<View>(id).performClick()
        idle()
        return tab(tag)
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}

fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
}

/** The item views that the list has laid out, by adapter position. */
fun RecyclerView.itemViews(): List<View> =
    (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }

/** Texts of the TextViews that a person could see. */
fun View.texts(): List<String> =
    descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

fun View.byText(text: String): TextView =
    descendants().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
