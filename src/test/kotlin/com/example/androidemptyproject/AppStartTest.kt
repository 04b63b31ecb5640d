/*
 * Robolectric tests of startup and the bottom tabs. The first test finds the launcher activity
 * through the package manager and waits for the home tab to show the seeded plants' chips. The
 * second switches tabs and checks that each tab's fragment is added once and that only the shown
 * one is visible.
 */
package com.example.androidemptyproject

import android.app.Activity
import com.example.androidemptyproject.ui.main.MainActivity
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Starts the app as Android does: the manifest's launcher activity, in the manifest's Application. */
class AppStartTest : AppTest() {

    @Test
    fun launcherActivityShowsHomeWithTheSeededPlants() {
        // Holds only when the manifest names FlowerApp, so FeaturePrefs and PlantTagPrefs are
        // initialised before any screen runs.
        assertTrue(app is FlowerApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val main = Robolectric.buildActivity(cls, launch).setup().get() as MainActivity
        val home = main.tab("home")
        val chips = home.findViewById<ChipGroup>(R.id.chip_rx_plants)
        // Home fills its chips asynchronously, so the test polls until both chips and the text "2
        // / 4" appear instead of checking once.
        waitUntil("plant chips") { chips.childCount == 2 && home.texts().any { it.contains("2 / 4") } }
        println("== first screen ==")
        // Prints every non-blank text on screen to the test output for reading; nothing is
        // asserted on it.
        main.window.decorView.texts().filter { it.isNotBlank() }.forEach { println(it) }
        assertEquals(setOf("蝴蝶兰·大辣椒(现蕾期)", "长寿花·金狐狸(萌芽期)"), home.descendants()
            .filter { it.parent == chips }.map { (it as android.widget.TextView).text.toString() }.toSet())
    }

    @Test
    fun bottomTabsShowOneFragmentAtATimeEachAddedWhenFirstShown() {
        val main = launchMain()
        assertEquals(listOf("home"), main.supportFragmentManager.fragments.map { it.tag })
        main.showTab(R.id.tab_discover, "discover")
        main.showTab(R.id.tab_category, "category")
        main.showTab(R.id.tab_home, "home")
        // Fragments are listed in the order they were added, and after returning home only home is
        // visible.
        assertEquals(listOf("home", "discover", "category"), main.supportFragmentManager.fragments.map { it.tag })
        assertEquals(listOf(true, false, false), main.supportFragmentManager.fragments.map { it.isVisible })
    }
}
