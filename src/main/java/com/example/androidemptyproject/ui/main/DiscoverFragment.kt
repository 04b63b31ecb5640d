/*
 * Shows the user's plants with live stat counts, a search box, tag filter chips and a list/grid
 * toggle, and opens the detail, add and login screens. Six repository flows are combined into one
 * PlantUiState, which is collected while the view is STARTED. Each emission updates the stat
 * labels, gives the plants to PlantAdapter, reapplies the current query and tag, switches between
 * the list and the empty view, and rebuilds the chips. The fragment keeps searchQuery, selectedTag
 * and lastPlants, and the adapter holds its own copy of the query, tag and filtered list. The
 * lateinit views and localRepo are set in onViewCreated, so nothing may read them before it runs.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.clear
import coil.load

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.MockPrescriptionApi
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.util.PlantTagPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DiscoverFragment : Fragment() {

    private lateinit var localRepo: LocalDataRepository
    private lateinit var contentLoggedIn: View
    private lateinit var contentLoggedOut: View
    private lateinit var rv: RecyclerView
    private lateinit var emptyPlants: View
    private lateinit var chipRow: LinearLayout
    private lateinit var etSearch: EditText
    /**
     * The adapter is built with the fragment, but requireContext is only called inside the lambdas
     * when a card or pin is tapped. A card tap opens the detail screen for that plant id, and a
     * pin tap goes to togglePin.
     */
    private val adapter = PlantAdapter(
        { plantId -> startActivity(PlantDetailActivity.intent(requireContext(), plantId)) },
        { plant -> togglePin(plant) },
    )
    private var gridMode = false
    /**
     * Null stands for the "all" chip, meaning no tag filter; otherwise this is compared with the
     * entries of each plant's tagList.
     */
    private var selectedTag: String? = null
    /**
     * Held here so that each new flow emission reapplies the user's trimmed search text to the new
     * data.
     */
    private var searchQuery = ""
    /**
     * The latest plant list from the flow, which rebuildTagChips reads to collect tags; it must be
     * set before the chips are rebuilt.
     */
    private var lastPlants: List<PlantEntity> = emptyList()

    /**
     * Only RESULT_OK with the success extra set to true counts as a login. If an add was waiting,
     * the flag is cleared before the add screen opens, so a later login does not open it again.
     * Both branches refresh the content visibility.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK &&
            result.data?.getBooleanExtra("extra_login_success", false) == true
        ) {
            refreshLoginUi()
            if (pendingAddAfterLogin) {
                pendingAddAfterLogin = false
                openAddPlant()
            }
        } else {
            refreshLoginUi()
        }
    }

    /**
     * The result is ignored; the list changes only through the repository flows collected in
     * onViewCreated.
     */
    private val addLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    private var pendingAddAfterLogin = false

    /**
     * One combined emission: the four counters, the plant list, and the log count for each plant
     * keyed by plant id.
     */
    private data class PlantUiState(
        val total: Int,
        val healthy: Int,
        val dormant: Int,
        val sick: Int,
        val plants: List<PlantEntity>,
        val logCounts: Map<Long, Int>,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindDiscoverHero(view)
        // The repository and all views must be assigned before the listeners, the collectors and
        // refreshLoginUi below can use them.
        localRepo = LocalDataRepository(requireContext())

        contentLoggedIn = view.findViewById(R.id.content_logged_in)
        contentLoggedOut = view.findViewById(R.id.content_logged_out)
        rv = view.findViewById(R.id.rv_plants)
        emptyPlants = view.findViewById(R.id.empty_plants)
        chipRow = view.findViewById(R.id.chip_filter_row)
        etSearch = view.findViewById(R.id.et_search)
        rv.adapter = adapter
        // This must come after rv is assigned, because it sets rv's layout manager.
        applyListMode()

        view.findViewById<View>(R.id.btn_add).setOnClickListener { onAddClick() }
        view.findViewById<TextView>(R.id.btn_primary).setOnClickListener { goLogin() }
        view.findViewById<TextView>(R.id.btn_add_empty).setOnClickListener {
            openAddPlant()
        }
        view.findViewById<ImageView>(R.id.btn_view_list).setOnClickListener {
            gridMode = false
            applyListMode()
        }
        view.findViewById<ImageView>(R.id.btn_view_grid).setOnClickListener {
            gridMode = true
            applyListMode()
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each edit trims the text and refilters; exactly one of emptyPlants and rv ends up
            // visible. For example, "  fern " becomes "fern" and matches "Boston Fern", since the
            // name match ignores case.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString()?.trim().orEmpty()
                adapter.filter(searchQuery, selectedTag)
                val visible = adapter.visibleCount()
                emptyPlants.visibility = if (visible == 0) View.VISIBLE else View.GONE
                rv.visibility = if (visible > 0) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Seeding runs in its own coroutine so it does not delay the collector below, and it is
        // cancelled with the view lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            MockPrescriptionApi(requireContext()).ensureSeeded()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and subscribes again when it
            // returns, so stopped screens do no UI work.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The four counters are packed into an IntArray in the order total, healthy,
                // dormant, sick, which the outer block reads by index 0 to 3. combine waits until
                // every source has emitted once, then emits again with the latest values whenever
                // any source changes.
                combine(
                    combine(
                        localRepo.observePlantCount(),
                        localRepo.observeHealthyCount(),
                        localRepo.observeDormantCount(),
                        localRepo.observeSickCount(),
                    ) { total, healthy, dormant, sick ->
                        intArrayOf(total, healthy, dormant, sick)
                    },
                    localRepo.observePlants(),
                    localRepo.observeLogCounts(),
                ) { stats, plants, logCounts ->
                    PlantUiState(
                        total = stats[0],
                        healthy = stats[1],
                        dormant = stats[2],
                        sick = stats[3],
                        plants = plants,
                        logCounts = logCounts,
                    )
                }.collect { state ->
                    view.findViewById<TextView>(R.id.tv_stat_total).text = "${state.total}"
                    view.findViewById<TextView>(R.id.tv_stat_healthy).text = "${state.healthy}"
                    view.findViewById<TextView>(R.id.tv_stat_dormant).text = "${state.dormant}"
                    view.findViewById<TextView>(R.id.tv_stat_sick).text = "${state.sick}"

                    lastPlants = state.plants
                    // submit filters with the adapter's stored query and tag; the next call then
                    // sets them from the fragment's current values.
                    adapter.submit(state.plants, state.logCounts)
                    adapter.filter(searchQuery, selectedTag)
                    val visible = adapter.visibleCount()
                    emptyPlants.visibility = if (visible == 0) View.VISIBLE else View.GONE
                    rv.visibility = if (visible > 0) View.VISIBLE else View.GONE
                    // This runs last so the chips include tags from the plants just received.
                    rebuildTagChips()
                }
            }
        }

        refreshLoginUi()
    }

    override fun onResume() {
        super.onResume()
        refreshLoginUi()
    }

    private fun refreshLoginUi() {
        // 首页始终可用，无需登录即可进入
        contentLoggedIn.visibility = View.VISIBLE
        contentLoggedOut.visibility = View.GONE
    }

    private fun onAddClick() {
        openAddPlant()
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun openAddPlant() {
        addLauncher.launch(Intent(requireContext(), AddPlantActivity::class.java))
    }

    /**
     * Grid mode gives two columns. Only the layout manager is replaced; the same adapter and its
     * filtered list stay attached.
     */
    private fun applyListMode() {
        rv.layoutManager = if (gridMode) {
            GridLayoutManager(requireContext(), 2)
        } else {
            LinearLayoutManager(requireContext())
        }
    }

    /**
     * All chips are removed and recreated each time. The linked set keeps insertion order and
     * drops duplicates: the "all" label comes first, then plant tags in list order, then any
     * selectable tags from PlantTagPrefs not already present. For example, plants tagged [A,B] and
     * [B] with selectable tags [B,C] give All, A, B, C.
     */
    private fun rebuildTagChips() {
        val ctx = requireContext()
        chipRow.removeAllViews()
        val tags = linkedSetOf(ctx.getString(R.string.plants_filter_all))
        lastPlants.flatMap { it.tagList() }.forEach { tags.add(it) }
        PlantTagPrefs.allSelectableTags().forEach { tags.add(it) }
        tags.forEach { tag ->
            val tv = TextView(ctx).apply {
                text = tag
                textSize = 13f
                // These padding and margin values are raw pixels, because setPadding and marginEnd
                // take pixels.
                setPadding(24, 12, 24, 12)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = 8 }
                // With no tag selected, the chip whose text equals the "all" label is the selected
                // one.
                val selected = tag == (selectedTag ?: ctx.getString(R.string.plants_filter_all))
                styleChip(this, tag, selected)
                setOnClickListener {
                    // Tapping "all" clears the filter. The chips are then rebuilt to restyle the
                    // selection, and the list is refiltered and its empty state updated.
                    selectedTag = if (tag == ctx.getString(R.string.plants_filter_all)) null else tag
                    rebuildTagChips()
                    adapter.filter(searchQuery, selectedTag)
                    val visible = adapter.visibleCount()
                    emptyPlants.visibility = if (visible == 0) View.VISIBLE else View.GONE
                    rv.visibility = if (visible > 0) View.VISIBLE else View.GONE
                }
            }
            chipRow.addView(tv)
        }
    }

    private fun styleChip(tv: TextView, tag: String, selected: Boolean) {
        val ctx = requireContext()
        // A chip is drawn as active when it is selected, or when it is the "all" chip and no tag
        // is set; active chips get the selected background, a brand-colored border and
        // brand-colored text.
        val active = selected || (tag == ctx.getString(R.string.plants_filter_all) && selectedTag == null)
        tv.background = GradientDrawable().apply {
            cornerRadius = 32f
            setColor(ContextCompat.getColor(ctx, if (active) R.color.chip_bg_selected else R.color.white))
            setStroke(2, ContextCompat.getColor(ctx, if (active) R.color.brand_primary else R.color.hairline_divider))
        }
        tv.setTextColor(
            ContextCompat.getColor(
                ctx,
                if (active) R.color.brand_primary else R.color.text_dark,
            ),
        )
    }

    /**
     * Only a copy with pinned flipped is written; the card's pin state changes when the repository
     * emits the plant list again, not here.
     */
    private fun togglePin(plant: PlantEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            localRepo.updatePlant(plant.copy(pinned = !plant.pinned))
        }
    }

    /**
     * Keeps the full list in all and the filtered result in shown. Each submit or filter call
     * recomputes shown and rebinds every row.
     */
    private class PlantAdapter(
        private val onOpen: (Long) -> Unit,
        private val onPin: (PlantEntity) -> Unit,
    ) : RecyclerView.Adapter<PlantAdapter.VH>() {

        private var all: List<PlantEntity> = emptyList()
        private var shown: List<PlantEntity> = emptyList()
        private var logCounts: Map<Long, Int> = emptyMap()
        private var query: String = ""
        private var tag: String? = null
        /**
         * Dates are shown as month/day without padding, so March 5 prints as "3/5".
         */
        private val dateFmt = SimpleDateFormat("M/d", Locale.CHINA)

        fun submit(plants: List<PlantEntity>, counts: Map<Long, Int>) {
            all = plants
            logCounts = counts
            applyFilter()
        }

        fun filter(q: String, tagFilter: String?) {
            query = q
            tag = tagFilter
            applyFilter()
        }

        fun visibleCount(): Int = shown.size

        /**
         * Both tests must pass. An empty query matches any name, a null tag matches any plant, and
         * otherwise the tag must be one of the plant's tagList entries.
         */
        private fun applyFilter() {
            shown = all.filter { p ->
                (query.isEmpty() || p.name.contains(query, ignoreCase = true)) &&
                    (tag == null || p.tagList().contains(tag))
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_plant_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = shown[position]
            val ctx = holder.itemView.context
            holder.name.text = p.name
            // Status reads as the grow stage, a middle dot, then the localized health label.
            holder.status.text = "${p.growStage} · ${PlantDisplayHelper.statusLabel(ctx, p.healthStatus)}"

            val color = ContextCompat.getColor(ctx, PlantDisplayHelper.statusDotColorRes(p.healthStatus))
            holder.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            // Plants with no entry in the log count map show zero records.
            val recordCount = logCounts[p.id] ?: 0
            holder.recordCount.text = ctx.getString(R.string.plants_record_count, recordCount)
            // A lastCareAt of zero or less means the plant has never been cared for, so the "never
            // cared" string is shown.
            holder.careHint.text = if (p.lastCareAt > 0L) {
                dateFmt.format(Date(p.lastCareAt))
            } else {
                ctx.getString(R.string.plants_never_cared)
            }
            // Unpinned plants show a faint pin icon instead of hiding it, so it can still be
            // tapped.
            holder.pin.alpha = if (p.pinned) 1f else 0.35f

            // Holders are recycled, so a pending load is cancelled and the image cleared when a
            // plant has no cover, or the previous plant's cover would stay.
            if (!p.coverUri.isNullOrEmpty()) {
                holder.avatar.load(p.coverUri) {
                    crossfade(true)
                    placeholder(R.drawable.bg_field_rounded)
                }
            } else {
                holder.avatar.clear()
                holder.avatar.setImageDrawable(null)
                holder.avatar.setBackgroundResource(R.drawable.bg_field_rounded)
            }

            // The listeners are set on every bind so a recycled holder calls back with its current
            // plant, not the one it showed before.
            holder.itemView.setOnClickListener { onOpen(p.id) }
            holder.pin.setOnClickListener {
                it.isClickable = true
                onPin(p)
            }
        }

        override fun getItemCount() = shown.size

        /**
         * Looks up the card's child views once when the card is inflated, so binds do not search
         * the view tree again.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: ImageView = v.findViewById(R.id.iv_avatar)
            val name: TextView = v.findViewById(R.id.tv_name)
            val status: TextView = v.findViewById(R.id.tv_status)
            val dot: View = v.findViewById(R.id.dot_status)
            val careHint: TextView = v.findViewById(R.id.tv_care_hint)
            val recordCount: TextView = v.findViewById(R.id.tv_record_count)
            val pin: ImageView = v.findViewById(R.id.btn_pin)
        }
    }

    /**
     * Returns early when the layout has no hero section. Otherwise it sets the discover image,
     * title and subtitle and shows the action button.
     */
    private fun bindDiscoverHero(root: View) {
        val hero = root.findViewById<View>(R.id.discover_tab_hero) ?: return
        hero.findViewById<ImageView>(R.id.iv_tab_hero).setImageResource(R.drawable.img_tab_discover_hero)
        hero.findViewById<TextView>(R.id.tv_tab_hero_title).text =
            getString(R.string.discover_hero_title)
        hero.findViewById<TextView>(R.id.tv_tab_hero_sub).text =
            getString(R.string.discover_hero_sub)
        hero.findViewById<View>(R.id.btn_tab_hero_action).visibility = View.VISIBLE
    }
}
