package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R

/**
 * 主界面：底部 Tab 切换首页、植物与宝典，每个页面首次显示时才创建。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Module code that HomeFragment asked the guide tab to open; CategoryFragment takes it once.
     */
    private var pendingBaodianModule: String? = null

    private val tabs = listOf(
        R.id.tab_home to TAG_HOME,
        R.id.tab_discover to TAG_DISCOVER,
        R.id.tab_category to TAG_CATEGORY,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs.forEach { (id, tag) -> findViewById<TextView>(id).setOnClickListener { showTab(tag) } }
        // After a recreation the fragment manager restores the tabs as they were.
        if (savedInstanceState == null) showTab(TAG_HOME)
    }

    fun openBaodianModule(code: String) {
        pendingBaodianModule = code
        showTab(TAG_CATEGORY)
    }

    fun consumePendingBaodianModule(): String? = pendingBaodianModule.also { pendingBaodianModule = null }

    /**
     * Hides every other tab's fragment and shows this one, adding it on first use. A guide tab that
     * already exists applies a pending module at once; a new one does so after loading its tabs.
     */
    private fun showTab(tag: String) {
        val fm = supportFragmentManager
        val existing = fm.findFragmentByTag(tag)
        val tx = fm.beginTransaction()
        fm.fragments.filter { it.tag != tag }.forEach { tx.hide(it) }
        if (existing == null) tx.add(R.id.fragment_container, newTab(tag), tag) else tx.show(existing)
        tx.commitNow()
        (existing as? CategoryFragment)?.applyPendingModule()
        tabs.forEach { (id, t) ->
            findViewById<TextView>(id).setTextColor(
                ContextCompat.getColor(this, if (t == tag) R.color.brand_primary else R.color.text_gray),
            )
        }
    }

    private fun newTab(tag: String): Fragment = when (tag) {
        TAG_DISCOVER -> DiscoverFragment()
        TAG_CATEGORY -> CategoryFragment()
        else -> HomeFragment()
    }

    companion object {
        private const val TAG_HOME = "home"
        private const val TAG_DISCOVER = "discover"
        private const val TAG_CATEGORY = "category"
    }
}
