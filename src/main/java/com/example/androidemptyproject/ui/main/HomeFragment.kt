/*
 * Drives a home screen with two panels that a pair of mode buttons switch between: a bloom
 * prescription board and a diary area. The prescription side combines the plant stream with the
 * prescription stream, then rebuilds the plant chips and the card list on each emission.
 * Generating, toggling and advancing only call rxApi, and the screen changes when those streams
 * emit again. The diary side has a three-tab row: tab 2 shows local diaries cached in
 * latestDiaries, and tabs 0 and 1 fetch articles. Both list kinds share one RecyclerView. The
 * lateinit views and repositories are assigned in onViewCreated before any listener or collector
 * can use them.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.clear
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.MockPrescriptionApi
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.BloomPrescriptionEntity
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.home.HomeDiaryUi
import com.example.androidemptyproject.util.FeaturePrefs
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 首页：花期促花处方看板与日记记录两种模式。
 */
class HomeFragment : Fragment() {

    private val repo = FlowerBaodianRepository()
    /**
     * Holds the last article list that was fetched successfully; only the success branch of
     * loadFeed writes it.
     */
    private var feedSource: List<FlowerArticleDto> = emptyList()
    /**
     * Holds the latest diary emission so that loadFeed can rebind tab 2 without querying again.
     */
    private var latestDiaries: List<DiaryEntity> = emptyList()

    /**
     * Sub-tab index in the order of tabLabels: 0 fetches the "wiki" channel, 1 fetches "care", and
     * 2 shows local diaries. It starts at 2, so the diary list is shown first.
     */
    private var subTab = 2
    /**
     * Shared by the article and diary lists; each bind replaces its adapter.
     */
    private lateinit var rv: RecyclerView
    private lateinit var tvGalleryEmpty: TextView

    private lateinit var localRepo: LocalDataRepository
    private lateinit var rxApi: MockPrescriptionApi
    private lateinit var progressRxApi: ProgressBar
    /**
     * True shows the prescription panel. False shows the diary panel and the compose button.
     */
    private var isRxMode = true

    private var allPlants: List<PlantEntity> = emptyList()
    /**
     * 0L means no plant is chosen; the first non-empty plant emission replaces it with the first
     * plant's id.
     */
    private var selectedPlantId: Long = 0L
    /**
     * Passed to generatePrescription. A goal chip shows as checked only when its label equals this
     * value exactly.
     */
    private var selectedGoal: String = "花苞消苞防护"

    /**
     * Passed to every DiaryAdapter; the pattern uses the default locale as it was when the
     * fragment was created.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        HomeDiaryUi.applyShell(view, getString(R.string.home_diary_layout))

        localRepo = LocalDataRepository(requireContext())
        rxApi = MockPrescriptionApi(requireContext())
        progressRxApi = view.findViewById(R.id.progress_rx_api)

        val rxPanel = view.findViewById<View>(R.id.rx_panel_container)
        val diaryPanel = view.findViewById<View>(R.id.diary_panel_container)
        val btnModeRx = view.findViewById<TextView>(R.id.btn_mode_rx)
        val btnModeDiary = view.findViewById<TextView>(R.id.btn_mode_diary)
        val fabCompose = view.findViewById<FloatingActionButton>(R.id.fab_compose)

        // Derives all three panel visibilities and both button styles from isRxMode, so exactly
        // one mode button looks selected. A background resource of 0 removes the drawable.
        fun applyMode() {
            rxPanel.visibility = if (isRxMode) View.VISIBLE else View.GONE
            diaryPanel.visibility = if (isRxMode) View.GONE else View.VISIBLE
            fabCompose.visibility = if (isRxMode) View.GONE else View.VISIBLE

            btnModeRx.setBackgroundResource(if (isRxMode) R.drawable.bg_chip_selected else 0)
            btnModeRx.setTextColor(ContextCompat.getColor(requireContext(), if (isRxMode) R.color.leaf_dark else R.color.ink_muted))
            btnModeRx.paint.isFakeBoldText = isRxMode

            btnModeDiary.setBackgroundResource(if (!isRxMode) R.drawable.bg_chip_selected else 0)
            btnModeDiary.setTextColor(ContextCompat.getColor(requireContext(), if (!isRxMode) R.color.leaf_dark else R.color.ink_muted))
            btnModeDiary.paint.isFakeBoldText = !isRxMode
        }

        btnModeRx.setOnClickListener {
            isRxMode = true
            applyMode()
        }
        // Entering diary mode reloads whatever sub-tab is current.
        btnModeDiary.setOnClickListener {
            isRxMode = false
            applyMode()
            loadFeed()
        }
        // Brings the views in line with the initial isRxMode value, true.
        applyMode()

        // 节气与提示
        val solar = SolarTermTips.currentTerm()
        view.findViewById<TextView>(R.id.tv_rx_solar_title).text = solar.name + " · 花期促花节气窗"
        view.findViewById<TextView>(R.id.tv_rx_solar_sub).text = solar.flowerQuote

        val plantChipGroup = view.findViewById<ChipGroup>(R.id.chip_rx_plants)
        val goalChipGroup = view.findViewById<ChipGroup>(R.id.chip_rx_goals)
        val rvPrescriptions = view.findViewById<RecyclerView>(R.id.rv_prescriptions)

        rvPrescriptions.layoutManager = LinearLayoutManager(requireContext())
        rvPrescriptions.isNestedScrollingEnabled = false

        bindGoalChips(goalChipGroup)

        view.findViewById<View>(R.id.btn_generate_rx).setOnClickListener {
            // Falls back to the first plant when the selected id is not in the current list, for
            // example after that plant was removed. An empty list shows a toast and returns.
            val target = allPlants.find { it.id == selectedPlantId } ?: allPlants.firstOrNull()
            if (target == null) {
                Toast.makeText(requireContext(), "请先在植物页添加盆栽", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The view lifecycle scope cancels the call when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch { generatePrescriptionAndNotify(target) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Seeding runs in its own coroutine and is not awaited, so observation below may start
            // before it finishes.
            rxApi.ensureSeeded()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts each time the view reaches STARTED and is cancelled when it stops.
            // observePlantsAndRx suspends for as long as its streams stay active.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                observePlantsAndRx(rvPrescriptions, plantChipGroup)
            }
        }

        val bannerCard = view.findViewById<View>(R.id.banner_card)
        val bannerTitle = view.findViewById<TextView>(R.id.tv_banner_title)
        val bannerBody = view.findViewById<TextView>(R.id.tv_banner_body)
        rv = view.findViewById(R.id.rv_feed)
        tvGalleryEmpty = view.findViewById(R.id.tv_gallery_empty)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val subRow = view.findViewById<LinearLayout>(R.id.sub_tab_row)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.isNestedScrollingEnabled = false
        rv.setHasFixedSize(false)
        swipe.setColorSchemeResources(R.color.brand_primary)

        val tabLabels = listOf(R.string.diary_sub_tab_square, R.string.diary_sub_tab_circle, R.string.diary_sub_tab_gallery)
        // Builds one tab per label. The captured index becomes subTab on click, and the row is
        // then restyled and the content reloaded.
        tabLabels.forEachIndexed { index, res ->
            val tv = TextView(requireContext()).apply {
                text = getString(res)
                textSize = 14f
                setPadding(20, 10, 20, 10)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.marginEnd = resources.getDimensionPixelSize(R.dimen.space_sm)
                layoutParams = lp
                setOnClickListener {
                    subTab = index
                    refreshSubTabStyle(subRow)
                    loadFeed()
                }
            }
            subRow.addView(tv)
        }
        // Runs after all tabs are added, because refreshSubTabStyle walks the row's current
        // children.
        refreshSubTabStyle(subRow)

        if (FeaturePrefs.isDiaryBannerDismissed()) {
            bannerCard.visibility = View.GONE
        } else {
            // The banner loads only while the dismissal preference is unset. The close button sets
            // that preference, so the banner stays hidden on later views.
            loadBanner(bannerTitle, bannerBody, bannerCard)
        }
        view.findViewById<ImageView>(R.id.btn_banner_close).setOnClickListener {
            FeaturePrefs.dismissDiaryBanner()
            bannerCard.visibility = View.GONE
        }

        // Does nothing when the host activity is not a MainActivity.
        view.findViewById<TextView>(R.id.btn_calendar).setOnClickListener {
            (activity as? MainActivity)?.openBaodianModule("flower_calendar")
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emission is stored in latestDiaries; the list is bound only while tab 2 is
                // selected.
                localRepo.getAllDiaries().collect(DiaryListCollector(this@HomeFragment))
            }
        }

        // When the refresh ends, StopRefreshAction stops the spinner.
        swipe.setOnRefreshListener { loadFeed(onRefreshDone = StopRefreshAction(swipe)) }

        view.findViewById<FloatingActionButton>(R.id.fab_compose).setOnClickListener {
            startActivity(Intent(requireContext(), WriteDiaryActivity::class.java))
        }
    }

    /** 合并观察植物集合与处方流，绑定 ChipGroup + 处方 RecyclerView。 */
    private suspend fun observePlantsAndRx(rvRx: RecyclerView, chipPlants: ChipGroup) {
        // combine emits once both streams have emitted, then again whenever either one does. Each
        // emission rebuilds the plant chips and installs a new RxAdapter. A step toggle or stage
        // advance therefore appears on screen only when rxApi's stream emits a changed list.
        combine(
            localRepo.observePlants(),
            rxApi.observePrescriptions()
        ) { plants, rxList -> plants to rxList }.collect { (plants, rxList) ->
            allPlants = plants
            // Runs only while no plant is chosen, so a user's choice survives later emissions. A
            // stale id is handled by the fallback in the generate button.
            if (selectedPlantId == 0L && plants.isNotEmpty()) {
                selectedPlantId = plants.first().id
            }
            bindPlantChips(chipPlants)
            rvRx.adapter = RxAdapter(
                rxList,
                onToggle = { rx, idx ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        // The card is not updated here; a new prescription emission redraws it.
                        rxApi.toggleStep(rx, idx)
                    }
                },
                onAdvance = { rx ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        // The progress bar is shown only for the duration of advanceStage. The
                        // toast names the stage that call returns.
                        progressRxApi.visibility = View.VISIBLE
                        val nextStage = rxApi.advanceStage(rx)
                        progressRxApi.visibility = View.GONE
                        Toast.makeText(requireContext(), "「${rx.plantName}」已推进至「${nextStage}」，并写入花期札记", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

    /** 为指定植物生成 4 维促花处方；展示加载提示。 */
    private suspend fun generatePrescriptionAndNotify(plant: PlantEntity) {
        // The progress bar stays visible while the generate call suspends. The new prescription
        // reaches the list through the observed stream, not through this method.
        progressRxApi.visibility = View.VISIBLE
        rxApi.generatePrescription(plant, selectedGoal)
        progressRxApi.visibility = View.GONE
        Toast.makeText(requireContext(), "已为「${plant.name}」生成 4 维促花处方", Toast.LENGTH_SHORT).show()
    }

    /** 收集日志列表流并在首页当前为花期札记子 Tab 时更新列表。 */
    private class DiaryListCollector(private val homeFragment: HomeFragment) : FlowCollector<List<DiaryEntity>> {
        /**
         * Always stores the list, even when another tab is shown, so that switching back to tab 2
         * has current data.
         */
        override suspend fun emit(value: List<DiaryEntity>) {
            homeFragment.latestDiaries = value
            if (homeFragment.subTab == 2) homeFragment.bindDiaryList(value)
        }
    }

    /** 停止下拉刷新：关闭刷新指示器。 */
    private class StopRefreshAction(private val swipe: SwipeRefreshLayout) : Function0<Unit> {
        override operator fun invoke() {
            // Stops the swipe spinner; it is used as the onRefreshDone callback of loadFeed.
            swipe.isRefreshing = false
        }
    }

    /**
     * Builds one checkable chip for each of the three fixed goals. A click stores the goal and
     * rebuilds the whole group, so only the chosen chip shows as checked. removeAllViews keeps
     * chips from piling up on each rebuild.
     */
    private fun bindGoalChips(group: ChipGroup) {
        group.removeAllViews()
        listOf("花苞消苞防护", "只长叶不开花", "花后复壮").forEach { goal ->
            val chip = Chip(requireContext())
            chip.text = goal
            chip.isCheckable = true
            chip.isChecked = selectedGoal == goal
            chip.setOnClickListener {
                selectedGoal = goal
                bindGoalChips(group) // Refresh
            }
            group.addView(chip)
        }
    }

    /**
     * Works like bindGoalChips, but over allPlants. Each label is the name followed by growStage
     * in parentheses, and the checked state follows selectedPlantId.
     */
    private fun bindPlantChips(group: ChipGroup) {
        group.removeAllViews()
        allPlants.forEach { p ->
            val chip = Chip(requireContext())
            chip.text = p.name + "(${p.growStage})"
            chip.isCheckable = true
            chip.isChecked = selectedPlantId == p.id
            chip.setOnClickListener {
                selectedPlantId = p.id
                bindPlantChips(group) // Refresh
            }
            group.addView(chip)
        }
    }

    /**
     * Renders each prescription as a card with four step checkboxes and a stage-advance button. It
     * only reports user actions through onToggle and onAdvance.
     */
    class RxAdapter(
        private val items: List<BloomPrescriptionEntity>,
        private val onToggle: (BloomPrescriptionEntity, Int) -> Unit,
        private val onAdvance: (BloomPrescriptionEntity) -> Unit
    ) : RecyclerView.Adapter<RxAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_prescription_card, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // One count drives the progress bar, the "x / 4" text and the advance threshold below.
            val checkedCount = item.checkedCount()

            holder.tvTitle.text = item.title
            holder.tvStage.text = item.stage
            holder.pb.progress = checkedCount
            holder.tvProg.text = "调控完成度：$checkedCount / 4 项"

            // Bind steps
            val cbs = listOf(holder.cb1, holder.cb2, holder.cb3, holder.cb4)
            // The label order matches step indices 0 to 3, which go to isStepChecked and onToggle.
            val stepLabels = listOf(item.stepWater, item.stepFertilize, item.stepLight, item.stepPrune)

            // The listener is cleared before isChecked is set. Otherwise a recycled holder's old
            // listener would fire onToggle for this programmatic change. The new listener reports
            // only the index, not the checked value.
            cbs.forEachIndexed { i, cb ->
                cb.setOnCheckedChangeListener(null)
                cb.text = stepLabels[i]
                cb.isChecked = item.isStepChecked(i)
                // A completed prescription shows its steps read-only.
                cb.isEnabled = !item.completed
                cb.setOnCheckedChangeListener { _, _ ->
                    onToggle(item, i)
                }
            }

            if (item.completed) {
                holder.tvEval.visibility = View.VISIBLE
                holder.tvEval.text = item.evaluation
                holder.btnAdvance.visibility = View.GONE
            } else {
                holder.tvEval.visibility = View.GONE
                holder.btnAdvance.visibility = View.VISIBLE
                // At least 2 of the 4 steps must be checked. With 1 checked, the button is dimmed
                // to 0.6 and shows a hint, and a click only shows a toast. With 2 checked, the
                // button names the stage that MockPrescriptionApi.nextStage returns and calls
                // onAdvance.
                val canAdvance = checkedCount >= 2
                holder.btnAdvance.alpha = if (canAdvance) 1.0f else 0.6f
                holder.btnAdvance.text = if (canAdvance) {
                    "推进至「${MockPrescriptionApi.nextStage(item.stage)}」"
                } else {
                    "至少勾选 2 项处方后可推进阶段"
                }
                // canAdvance is captured when the card is bound; a toggle takes effect only when
                // the card is bound again.
                holder.btnAdvance.setOnClickListener {
                    if (canAdvance) onAdvance(item)
                    else Toast.makeText(holder.itemView.context, "请先执行并勾选至少 2 项处方步骤", Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up the card's views once per holder, so rebinding does no view searches.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tv_rx_title)
            val tvStage: TextView = v.findViewById(R.id.tv_rx_stage)
            val pb: ProgressBar = v.findViewById(R.id.pb_rx_progress)
            val tvProg: TextView = v.findViewById(R.id.tv_rx_progress_text)
            val cb1: CheckBox = v.findViewById(R.id.cb_step_1)
            val cb2: CheckBox = v.findViewById(R.id.cb_step_2)
            val cb3: CheckBox = v.findViewById(R.id.cb_step_3)
            val cb4: CheckBox = v.findViewById(R.id.cb_step_4)
            val tvEval: TextView = v.findViewById(R.id.tv_rx_eval)
            val btnAdvance: TextView = v.findViewById(R.id.btn_advance_stage)
        }
    }

    // 布局名可由字符串资源指定，找不到时回退默认卡片
    private fun feedItemLayout(): Int {
        val name = getString(R.string.home_feed_item_layout)
        // getIdentifier returns 0 when no layout has that name. The lookup runs again on every
        // list bind.
        val id = resources.getIdentifier(name, "layout", requireContext().packageName)
        return if (id != 0) id else R.layout.item_feed_card
    }

    /**
     * Falls back to the same card as the article list. Any chosen layout must therefore contain
     * tv_title, while iv_cover and tv_author are optional in both adapters.
     */
    private fun diaryItemLayout(): Int {
        val name = getString(R.string.home_diary_item_layout)
        val id = resources.getIdentifier(name, "layout", requireContext().packageName)
        return if (id != 0) id else R.layout.item_feed_card
    }

    /**
     * Tab 2 rebinds the cached diaries synchronously and calls onRefreshDone at once. The other
     * tabs fetch asynchronously.
     */
    private fun loadFeed(onRefreshDone: (() -> Unit)? = null) {
        if (subTab == 2) {
            bindDiaryList(latestDiaries)
            onRefreshDone?.invoke()
            return
        }
        // The empty label belongs to the diary list only, so article tabs hide it.
        tvGalleryEmpty.visibility = View.GONE
        lifecycleScope.launch {
            // The tab is captured before the request so that the check after the response can
            // detect a later tab switch.
            val tab = subTab
            // Only tabs 0 and 1 reach this point, so index 1 maps to "care".
            val channel = when (tab) {
                0 -> "wiki"
                else -> "care"
            }
            // A failure only shows a toast and keeps the previously bound list. An answer that
            // comes after another sub-tab was chosen is not bound. onRefreshDone runs after every
            // outcome, so the swipe spinner always stops.
            when (val r = repo.articles(channel, pageSize = 30)) {
                is NetworkResult.Success -> {
                    feedSource = r.data.items
                    if (subTab == tab) bindArticleList(feedSource)
                }
                is NetworkResult.Failure -> {
                    Toast.makeText(requireContext(), r.message, Toast.LENGTH_SHORT).show()
                }
            }
            onRefreshDone?.invoke()
        }
    }

    /**
     * Shows the list and installs a new FeedAdapter; tapping an item opens the article detail by
     * its id.
     */
    private fun bindArticleList(items: List<FlowerArticleDto>) {
        rv.visibility = View.VISIBLE
        rv.adapter = FeedAdapter(items, feedItemLayout()) { id ->
            ArticleDetailActivity.start(requireContext(), id)
        }
        rv.requestLayout()
    }

    /**
     * An empty list shows the empty label, hides the list and drops the adapter. A non-empty list
     * does the reverse. Tapping a diary opens a dialog with its title and full content.
     */
    private fun bindDiaryList(items: List<DiaryEntity>) {
        if (items.isEmpty()) {
            tvGalleryEmpty.visibility = View.VISIBLE
            rv.visibility = View.GONE
            rv.adapter = null
            return
        }
        tvGalleryEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        rv.adapter = DiaryAdapter(items, diaryItemLayout(), dateFmt) { diary ->
            AlertDialog.Builder(requireContext())
                .setTitle(diary.title)
                .setMessage(diary.content)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        rv.requestLayout()
    }

    private fun refreshSubTabStyle(subRow: LinearLayout) {
        for (i in 0 until subRow.childCount) {
            // The cast relies on every child of the row being one of the TextViews added in
            // onViewCreated.
            val child = subRow.getChildAt(i) as TextView
            val sel = i == subTab
            child.setBackgroundResource(if (sel) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline)
            child.setTextColor(ContextCompat.getColor(requireContext(), if (sel) R.color.leaf else R.color.ink_muted))
            // Fake bold is cleared for every tab; color and background alone mark the selected
            // tab.
            child.paint.isFakeBoldText = false
        }
    }

    private fun loadBanner(title: TextView, body: TextView, card: View) {
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // The default strings show at once. They are replaced only if the calendar request
        // succeeds with at least one entry.
        card.visibility = View.VISIBLE
        title.text = getString(R.string.diary_title)
        body.text = getString(R.string.onboarding_sub_guide)
        lifecycleScope.launch {
            val r = repo.calendar("flower_calendar", month, "华北")
            if (r is NetworkResult.Success) {
                val first = r.data.firstOrNull()
                if (first != null) {
                    title.text = "${month}月华北种花指南"
                    // Uses sowing, then planting, and keeps the current body text when both are
                    // null.
                    body.text = first.sowing ?: first.planting ?: body.text
                }
            }
        }
    }

    private class DiaryAdapter(
        private val items: List<DiaryEntity>,
        private val itemLayout: Int,
        private val dateFmt: SimpleDateFormat,
        private val onClick: (DiaryEntity) -> Unit
    ) : RecyclerView.Adapter<DiaryAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_title)
            val cover: ImageView? = v.findViewById(R.id.iv_cover)
            val author: TextView? = v.findViewById(R.id.tv_author)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
            LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        )
        override fun getItemCount() = items.size
        /**
         * Each item's subtitle holds the self-author label, the creation time and, when not blank,
         * the first line of content. For example, content "Watered\nMore" gives "<self> · <time> ·
         * Watered". Its cover loads only when an image URI is present.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val d = items[position]
            val ctx = holder.itemView.context
            holder.title.text = d.title
            val preview = d.content.lineSequence().firstOrNull().orEmpty()
            // createdAt is read as epoch milliseconds by Date(Long).
            val timeStr = dateFmt.format(Date(d.createdAt))
            holder.author?.text = ctx.getString(R.string.diary_author_self) +
                " · $timeStr" +
                if (preview.isNotBlank()) " · $preview" else ""
            val uri = d.imageUri
            val iv = holder.cover
            // Layouts without iv_cover skip the image handling entirely.
            if (iv != null) {
                if (!uri.isNullOrBlank()) {
                    iv.visibility = View.VISIBLE
                    Coil.imageLoader(iv.context)
                        .enqueue(ImageRequest.Builder(iv.context).data(uri).target(iv).build())
                } else {
                    iv.visibility = View.GONE
                    // Recycled holders may still show or be loading a previous cover, so it is
                    // cancelled and cleared when this item has none.
                    iv.clear()
                    iv.setImageDrawable(null)
                }
            }
            holder.itemView.setOnClickListener { onClick(d) }
        }
    }

    private class FeedAdapter(
        private val items: List<FlowerArticleDto>,
        private val itemLayout: Int,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<FeedAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_title)
            val cover: ImageView? = v.findViewById(R.id.iv_cover)
            val author: TextView? = v.findViewById(R.id.tv_author)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
            LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        )
        override fun getItemCount() = items.size
        /**
         * Every article shows the same official-author label. A click passes the article id, not
         * the position.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.author?.text = holder.itemView.context.getString(R.string.diary_official_author)
            val url = item.coverUrl
            val iv = holder.cover
            if (iv != null) {
                if (!url.isNullOrBlank()) {
                    iv.visibility = View.VISIBLE
                    Coil.imageLoader(iv.context)
                        .enqueue(ImageRequest.Builder(iv.context).data(url).target(iv).build())
                } else {
                    iv.visibility = View.GONE
                    // Resets a recycled cover the same way the diary adapter does.
                    iv.clear()
                    iv.setImageDrawable(null)
                }
            }
            holder.itemView.setOnClickListener { onClick(item.id) }
        }
    }
}
