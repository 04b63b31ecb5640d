/*
 * Drives a tabbed plant-guide screen with four modules: a care list, a wiki list, and two planting
 * calendars. Module tabs come from the repository, or a fixed fallback list on failure.
 * selectModule routes each tab to a loader that toggles panel visibility and fetches data in
 * lifecycleScope coroutines. Care and wiki share a side RecyclerView whose selection loads a
 * category's first article into an inline WebView with title, stats and cover. The calendar mode
 * reuses the chip row for region tabs and shows a month timeline whose plant chips open a matching
 * care article. Mutable fields such as currentModule, selectedType, selectedCategoryId and
 * calendarRegion carry selection state between these calls.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.clear
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.RegionClimate
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.HtmlImageUtil
import com.google.android.flexbox.FlexboxLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CategoryFragment : Fragment() {

    private val repo = FlowerBaodianRepository()
    /**
     * Starting module; loadModules selects it first, and a pending module from the host activity
     * may replace it right after.
     */
    private var currentModule = "care"
    /**
     * Care categories only; wiki categories are kept apart in wikiCategories so switching modules
     * does not mix the two lists.
     */
    private var allCategories: List<FlowerCategoryDto> = emptyList()
    private var wikiCategories: List<FlowerCategoryDto> = emptyList()
    /**
     * Group key of the active care chip; stays null until buildTypeChips picks the first sorted
     * key, and applySearchFilter does nothing while it is null.
     */
    private var selectedType: String? = null
    /**
     * Shared by care and wiki modes; loadCare drops a wiki id, and null tells applySearchFilter to
     * auto-select and load the first visible category.
     */
    private var selectedCategoryId: Int? = null
    private var filteredSide: List<FlowerCategoryDto> = emptyList()
    /**
     * Care categories used to match calendar plant names; filled by preloadCareLookup and
     * refreshed on every successful loadCare.
     */
    private var careNameLookup: List<FlowerCategoryDto> = emptyList()
    /**
     * Remembers which calendar is shown so region tab clicks reload the same one and
     * updateSolarCard picks flower or vegetable styling.
     */
    private var calendarModule: String = "flower_calendar"
    /**
     * Region passed to the calendar request and to RegionClimate; region tabs compare against it
     * to pick the highlighted tab.
     */
    private var calendarRegion: String = "华北"
    /**
     * The running article and calendar loads; a newer load cancels the older one, so an older
     * answer can't land last.
     */
    private var articleJob: Job? = null
    private var calendarJob: Job? = null

    /**
     * Assigned in onViewCreated; every method touching these views must run after that point.
     */
    private lateinit var moduleRow: LinearLayout
    private lateinit var typeScroll: HorizontalScrollView
    private lateinit var typeRow: LinearLayout
    private lateinit var careSplit: View
    private lateinit var rvSide: RecyclerView
    private lateinit var rvCalendar: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var webDetail: WebView
    private lateinit var tvDetailTitle: TextView
    private lateinit var tvDetailStats: TextView
    private lateinit var ivDetailCover: ImageView
    private lateinit var etSearch: EditText

    private lateinit var calendarHeader: View
    private lateinit var tvClimate: TextView
    private lateinit var cardSolar: View
    private lateinit var tvSolarTitle: TextView
    private lateinit var tvSolarSub: TextView
    private lateinit var tvSolarQuote: TextView

    /**
     * Tab icons keyed by module code; bindModules falls back to the care icon for codes not listed
     * here.
     */
    private val moduleIcon = mapOf(
        "wiki" to R.drawable.ic_mod_wiki,
        "care" to R.drawable.ic_mod_care,
        "flower_calendar" to R.drawable.ic_mod_flower_cal,
        "veg_calendar" to R.drawable.ic_mod_veg_cal,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_category, container, false)

    /**
     * Views are looked up before listeners are attached and before loadModules starts, because its
     * coroutine and selectModule use all of them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindCategoryHero(view)
        moduleRow = view.findViewById(R.id.module_row)
        typeScroll = view.findViewById(R.id.type_scroll)
        typeRow = view.findViewById(R.id.type_row)
        careSplit = view.findViewById(R.id.care_split)
        rvSide = view.findViewById(R.id.rv_plants_side)
        rvCalendar = view.findViewById(R.id.rv_calendar)
        progress = view.findViewById(R.id.progress)
        webDetail = view.findViewById(R.id.web_detail)
        tvDetailTitle = view.findViewById(R.id.tv_detail_title)
        tvDetailStats = view.findViewById(R.id.tv_detail_stats)
        ivDetailCover = view.findViewById(R.id.iv_detail_cover)
        etSearch = view.findViewById(R.id.et_search)
        calendarHeader = view.findViewById(R.id.calendar_header)
        tvClimate = calendarHeader.findViewById(R.id.tv_climate)
        cardSolar = calendarHeader.findViewById(R.id.card_solar)
        tvSolarTitle = calendarHeader.findViewById(R.id.tv_solar_title)
        tvSolarSub = calendarHeader.findViewById(R.id.tv_solar_sub)
        tvSolarQuote = calendarHeader.findViewById(R.id.tv_solar_quote)
        // Dismissal is stored through FeaturePrefs, so updateSolarCard keeps the card hidden on
        // later calendar loads as well.
        calendarHeader.findViewById<View>(R.id.btn_close_solar).setOnClickListener {
            FeaturePrefs.dismissSolarCard()
            cardSolar.visibility = View.GONE
        }

        webDetail.settings.javaScriptEnabled = false
        // A default WebViewClient makes link loads stay inside this WebView instead of being
        // handed to another app.
        webDetail.webViewClient = WebViewClient()
        rvSide.layoutManager = LinearLayoutManager(requireContext())
        rvCalendar.layoutManager = LinearLayoutManager(requireContext())

        // Each edit re-filters the side list; applySearchFilter ignores it unless the care module
        // is active and a type is chosen.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                applySearchFilter(s?.toString().orEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        loadModules()
        preloadCareLookup()
    }

    /**
     * Fetches care categories regardless of the current module so calendar plant clicks can match
     * names even if the care tab was never opened. Failures are ignored, which leaves the list
     * empty and makes every plant click show the no-details toast.
     */
    private fun preloadCareLookup() {
        lifecycleScope.launch {
            when (val res = repo.categories("care")) {
                is NetworkResult.Success -> careNameLookup = res.data
                else -> {}
            }
        }
    }

    /** 取出 MainActivity 中待切换的宝典模块并切换过去 */
    fun applyPendingModule() {
        // Returns silently when the host is not MainActivity or nothing is pending; loadModules
        // calls it after the tabs exist so the pending module can be styled.
        val main = activity as? MainActivity ?: return
        val module = main.consumePendingBaodianModule() ?: return
        selectModule(module)
    }

    private fun loadModules() {
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // On failure the fixed defaultModules list is bound, so the tab row is never left
            // empty.
            when (val res = repo.modules()) {
                is NetworkResult.Success -> bindModules(res.data)
                is NetworkResult.Failure -> {
                    bindModules(defaultModules())
                }
            }
            progress.visibility = View.GONE
            // Selection runs only after binding, because updateModuleTabStyle finds tabs by their
            // tag; a pending module then triggers a second selection that replaces this one's
            // chrome.
            selectModule(currentModule)
            applyPendingModule()
        }
    }

    /**
     * Codes here match the ones selectModule and moduleIcon recognise; label and title share the
     * same text.
     */
    private fun defaultModules(): List<FlowerModuleDto> = listOf(
        FlowerModuleDto("wiki", "园艺入门", "园艺入门", 0),
        FlowerModuleDto("care", "养护指南", "养护指南", 0),
        FlowerModuleDto("flower_calendar", "种花日历", "种花日历", 0),
        FlowerModuleDto("veg_calendar", "种菜日历", "种菜日历", 0),
    )

    private fun bindModules(list: List<FlowerModuleDto>) {
        moduleRow.removeAllViews()
        list.forEach { module ->
            val tab = layoutInflater.inflate(R.layout.item_module_tab, moduleRow, false)
            // Zero width with weight 1 makes every tab take an equal share of the row.
            tab.layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
            tab.findViewById<ImageView>(R.id.iv_icon).setImageResource(
                moduleIcon[module.code] ?: R.drawable.ic_mod_care,
            )
            tab.findViewById<TextView>(R.id.tv_label).text = module.label
            // The tag holds the module code that updateModuleTabStyle compares against the
            // selected code.
            tab.tag = module.code
            tab.setOnClickListener { selectModule(module.code) }
            moduleRow.addView(tab)
        }
    }

    /**
     * Sets state, restyles tabs, adjusts chrome, swaps the promo image, then starts the module's
     * loader. For example "veg_calendar" shows the vegetable promo and calls
     * loadCalendar("veg_calendar"); an unknown code falls back to care for both image and loader.
     */
    private fun selectModule(code: String) {
        currentModule = code
        updateModuleTabStyle(code)
        updateChromeForModule(code)
        view?.findViewById<ImageView>(R.id.iv_module_promo)?.setImageResource(
            when (code) {
                "wiki" -> R.drawable.img_tab_promo_wiki
                "flower_calendar" -> R.drawable.img_tab_promo_cal_flower
                "veg_calendar" -> R.drawable.img_tab_promo_cal_veg
                else -> R.drawable.img_tab_promo_care
            },
        )
        when (code) {
            "flower_calendar", "veg_calendar" -> loadCalendar(code)
            "care" -> loadCare()
            "wiki" -> loadWiki()
            else -> loadCare()
        }
    }

    private fun updateModuleTabStyle(selected: String) {
        for (i in 0 until moduleRow.childCount) {
            val tab = moduleRow.getChildAt(i)
            val active = tab.tag == selected
            val color = ContextCompat.getColor(
                requireContext(),
                if (active) R.color.brand_primary else R.color.text_gray,
            )
            tab.findViewById<TextView>(R.id.tv_label).apply {
                setTextColor(color)
                paint.isFakeBoldText = active
            }
        }
    }

    /**
     * Search is shown only for care and the calendar header only for calendars; calendar mode
     * leaves typeScroll alone because loadCalendar shows it for region tabs.
     */
    private fun updateChromeForModule(code: String) {
        val isCare = code == "care"
        val isCalendar = code == "flower_calendar" || code == "veg_calendar"
        etSearch.visibility = if (isCare) View.VISIBLE else View.GONE
        calendarHeader.visibility = if (isCalendar) View.VISIBLE else View.GONE
        if (!isCalendar) {
            typeScroll.visibility = if (isCare) View.VISIBLE else View.GONE
        }
    }

    // ── 养护指南 ─────────────────────────────────────────
    private fun loadCare() {
        // On success both allCategories and careNameLookup are refreshed; while care is still
        // shown, a selection that is no care category (wiki's) is dropped, chips are rebuilt, and
        // the current search text is reapplied. On failure a toast shows and the previous lists
        // stay in place.
        careSplit.visibility = View.VISIBLE
        rvCalendar.visibility = View.GONE
        typeScroll.visibility = View.VISIBLE
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val res = repo.categories("care")) {
                is NetworkResult.Success -> {
                    allCategories = res.data
                    careNameLookup = res.data
                    if (currentModule == "care") {
                        if (allCategories.none { it.id == selectedCategoryId }) selectedCategoryId = null
                        buildTypeChips()
                    }
                    applySearchFilter(etSearch.text.toString())
                }
                is NetworkResult.Failure -> Toast.makeText(requireContext(), res.message, Toast.LENGTH_SHORT).show()
            }
            progress.visibility = View.GONE
        }
    }

    private fun loadWiki() {
        // Wiki hides search and chips and auto-selects the first category; an empty result binds
        // an empty list and leaves the detail pane as it was.
        careSplit.visibility = View.VISIBLE
        rvCalendar.visibility = View.GONE
        typeScroll.visibility = View.GONE
        etSearch.visibility = View.GONE
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val res = repo.categories("wiki")) {
                is NetworkResult.Success -> {
                    wikiCategories = res.data
                    val first = wikiCategories.firstOrNull()
                    selectedCategoryId = first?.id
                    bindSideList(wikiCategories)
                    if (first != null) loadArticleForCategory(first.id)
                }
                is NetworkResult.Failure -> Toast.makeText(requireContext(), res.message, Toast.LENGTH_SHORT).show()
            }
            progress.visibility = View.GONE
        }
    }

    private fun bindSideList(list: List<FlowerCategoryDto>) {
        // A new adapter is created on every call; its click callback records the selection and
        // loads that category's article.
        rvSide.adapter = SideAdapter(list) { cat ->
            selectedCategoryId = cat.id
            loadArticleForCategory(cat.id)
        }
    }

    private fun buildTypeChips() {
        typeRow.removeAllViews()
        // A LinkedHashMap keeps first-seen order while grouping, though sortKeys decides the final
        // chip order.
        val grouped = linkedMapOf<String, MutableList<FlowerCategoryDto>>()
        allCategories.forEach { cat ->
            val key = CareParentTypeLabels.groupKey(cat.parentTypeValue)
            grouped.getOrPut(key) { mutableListOf() }.add(cat)
        }
        // Each chip shows the group label plus its count. For example, categories with keys A, A,
        // B produce chips "label(A) 2" and "label(B) 1" in sortKeys order.
        CareParentTypeLabels.sortKeys(grouped.keys).forEach { typeKey ->
            val count = grouped[typeKey]?.size ?: 0
            val chip = layoutInflater.inflate(android.R.layout.simple_list_item_1, typeRow, false) as TextView
            chip.text = "${CareParentTypeLabels.label(typeKey)} $count"
            chip.tag = typeKey
            chip.textSize = 12f
            chip.setPadding(20, 12, 20, 12)
            chip.setBackgroundResource(
                if (typeKey == selectedType) R.drawable.bg_chip_selected else 0,
            )
            // Clearing selectedCategoryId makes applySearchFilter auto-load the first item of the
            // new group; rebuilding moves the highlight.
            chip.setOnClickListener {
                selectedType = typeKey
                selectedCategoryId = null
                buildTypeChips()
                applySearchFilter(etSearch.text.toString())
            }
            typeRow.addView(chip)
        }
        // On the first pass with no selection, the first sorted key is chosen and chips are
        // rebuilt once so it appears highlighted; the nested call does not recurse because
        // selectedType is now set.
        if (selectedType == null && grouped.isNotEmpty()) {
            selectedType = CareParentTypeLabels.sortKeys(grouped.keys).first()
            buildTypeChips()
        }
    }

    /**
     * Keeps categories in the selected group, then, for a non-blank query, those whose name
     * contains it ignoring case, so "ro" matches "Rose". The first item loads only when nothing is
     * selected yet.
     */
    private fun applySearchFilter(query: String) {
        if (currentModule != "care") return
        val type = selectedType ?: return
        var list = allCategories.filter { CareParentTypeLabels.groupKey(it.parentTypeValue) == type }
        if (query.isNotBlank()) {
            list = list.filter { it.name.contains(query, ignoreCase = true) }
        }
        filteredSide = list
        bindSideList(list)
        if (list.isNotEmpty() && selectedCategoryId == null) {
            selectedCategoryId = list.first().id
            loadArticleForCategory(list.first().id)
        }
    }

    /**
     * Requests a single article (pageSize 1) for the category and shows it inline; when the
     * category has no articles the detail pane is left unchanged.
     */
    private fun loadArticleForCategory(categoryId: Int) {
        articleJob?.cancel()
        articleJob = lifecycleScope.launch {
            when (val res = repo.articles(categoryId = categoryId, pageSize = 1)) {
                is NetworkResult.Success -> {
                    val first = res.data.items.firstOrNull() ?: return@launch
                    showArticleInline(first.id)
                }
                is NetworkResult.Failure -> Toast.makeText(requireContext(), res.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The cover is the trimmed coverUrl when non-empty, otherwise the first image found in the
     * HTML; with neither, the cover view is hidden.
     */
    private fun showArticleInline(articleId: Int) {
        articleJob = lifecycleScope.launch {
            when (val res = repo.article(articleId)) {
                is NetworkResult.Success -> {
                    val a = res.data
                    tvDetailTitle.text = a.title
                    tvDetailStats.text = "👁 ${a.viewCount}  ♥ ${a.likeCount}"
                    val cover = a.coverUrl?.trim()?.takeIf { it.isNotEmpty() }
                        ?: HtmlImageUtil.firstImageUrl(a.contentHtml)
                    if (!cover.isNullOrEmpty()) {
                        ivDetailCover.visibility = View.VISIBLE
                        Coil.imageLoader(ivDetailCover.context).enqueue(
                            ImageRequest.Builder(ivDetailCover.context)
                                .data(cover)
                                .target(ivDetailCover)
                                .build(),
                        )
                    } else {
                        ivDetailCover.visibility = View.GONE
                    }
                    // Content is wrapped by wrapHtml and loaded with a null base URL as UTF-8
                    // HTML.
                    webDetail.loadDataWithBaseURL(
                        null,
                        wrapHtml(a.contentHtml.orEmpty()),
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
                is NetworkResult.Failure -> Toast.makeText(requireContext(), res.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── 种花/种菜日历 ─────────────────────────────────────
    private fun loadCalendar(moduleCode: String) {
        // calendarModule is set first because buildRegionTabs click handlers and updateSolarCard
        // read it. The header parts are rebuilt synchronously before the fetch starts.
        calendarModule = moduleCode
        careSplit.visibility = View.GONE
        rvCalendar.visibility = View.VISIBLE
        typeScroll.visibility = View.VISIBLE
        etSearch.visibility = View.GONE
        calendarHeader.visibility = View.VISIBLE
        buildRegionTabs()
        updateClimateStrip()
        updateSolarCard()

        calendarJob?.cancel()
        calendarJob = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            when (val res = repo.calendar(moduleCode, region = calendarRegion)) {
                is NetworkResult.Success -> {
                    // Rows are ordered by ascending month before binding, so the timeline reads
                    // January onward whatever order the server returns.
                    val sorted = res.data.sortedBy { it.month }
                    rvCalendar.adapter = CalendarTimelineAdapter(sorted) { plantName ->
                        onCalendarPlantClick(plantName)
                    }
                }
                is NetworkResult.Failure -> Toast.makeText(requireContext(), res.message, Toast.LENGTH_SHORT).show()
            }
            progress.visibility = View.GONE
        }
    }

    private fun buildRegionTabs() {
        // Reuses typeRow, replacing any care chips with one tab per region in RegionClimate order.
        typeRow.removeAllViews()
        RegionClimate.orderedRegions.forEach { region ->
            val info = RegionClimate.info(region)
            val tv = TextView(requireContext()).apply {
                text = "${info?.emoji ?: ""} $region"
                textSize = 12f
                setPadding(16, 10, 16, 10)
                val active = region == calendarRegion
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (active) R.color.brand_primary else R.color.text_gray,
                    ),
                )
                paint.isFakeBoldText = active
                // A click stores the region and reruns loadCalendar, which rebuilds these tabs and
                // so moves the highlight.
                setOnClickListener {
                    calendarRegion = region
                    loadCalendar(calendarModule)
                }
            }
            typeRow.addView(tv)
        }
    }

    private fun bindCategoryHero(root: View) {
        // Returns early when the layout has no hero; the subtitle formats the current solar term's
        // name into a string resource.
        val hero = root.findViewById<View>(R.id.category_tab_hero) ?: return
        hero.findViewById<ImageView>(R.id.iv_tab_hero).setImageResource(
            R.drawable.img_tab_category_hero,
        )
        hero.findViewById<TextView>(R.id.tv_tab_hero_title).text =
            getString(R.string.season_hero_title)
        val term = SolarTermTips.currentTerm()
        hero.findViewById<TextView>(R.id.tv_tab_hero_sub).text =
            getString(R.string.season_hero_sub_term_fmt, term.name)
    }

    private fun updateClimateStrip() {
        val info = RegionClimate.info(calendarRegion)
        // Shows provinces and climate on two lines, or nothing for a region RegionClimate does not
        // know.
        tvClimate.text = if (info != null) "${info.provinces}\n${info.climate}" else ""
    }

    private fun updateSolarCard() {
        val term = SolarTermTips.currentTerm()
        // Only "flower_calendar" gets the flower background, subtitle and quote; any other
        // calendar code gets the vegetable variants.
        val isFlower = calendarModule == "flower_calendar"
        cardSolar.setBackgroundResource(
            if (isFlower) R.drawable.bg_solar_card_flower else R.drawable.bg_solar_card_veg,
        )
        // Visibility follows the stored dismissal, so a closed card stays closed across modules
        // and regions.
        cardSolar.visibility = if (FeaturePrefs.isSolarCardDismissed()) View.GONE else View.VISIBLE
        tvSolarTitle.text = term.name
        tvSolarSub.text = if (isFlower) {
            SolarTermTips.subtitleForFlower(term)
        } else {
            SolarTermTips.subtitleForVeg(term)
        }
        tvSolarQuote.text = if (isFlower) term.flowerQuote else term.vegQuote
    }

    /** 日历卡里的植物 → 匹配养护分类并打开文章 */
    private fun onCalendarPlantClick(plantName: String) {
        // The first care category whose name contains the plant name wins, matched
        // case-sensitively, unlike the search filter. For example, plant "Rose" matches a category
        // named "Rose (climbing)".
        val match = careNameLookup.firstOrNull { it.name.contains(plantName) }
        if (match == null) {
            Toast.makeText(requireContext(), "暂无该植物的养护详情", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            // Opens the category's first article in ArticleDetailActivity; request failures are
            // ignored without a toast here.
            when (val res = repo.articles(categoryId = match.id, pageSize = 1)) {
                is NetworkResult.Success -> {
                    val first = res.data.items.firstOrNull()
                    if (first != null) {
                        ArticleDetailActivity.start(requireContext(), first.id)
                    } else {
                        Toast.makeText(requireContext(), "暂无文章", Toast.LENGTH_SHORT).show()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Prefers the trimmed image URL and hides the emoji before loading. A load error falls back to
     * the emoji, and a blank icon ends as the default leaf in showCategoryEmoji.
     */
    private fun bindCategoryThumb(item: FlowerCategoryDto, iv: ImageView, tvEmoji: TextView) {
        val emoji = if (!item.icon.isNullOrBlank()) item.icon.trim() else ""
        val imageUrl = item.imageUrl?.trim().orEmpty()
        if (imageUrl.isNotEmpty()) {
            tvEmoji.visibility = View.GONE
            iv.visibility = View.VISIBLE
            val loader = Coil.imageLoader(iv.context)
            loader.enqueue(
                ImageRequest.Builder(iv.context)
                    .data(imageUrl)
                    .target(iv)
                    .listener(
                        onError = { _, _ -> showCategoryEmoji(iv, tvEmoji, emoji) },
                        onSuccess = { _, _ ->
                            tvEmoji.visibility = View.GONE
                            iv.visibility = View.VISIBLE
                        },
                    )
                    .build(),
            )
        } else {
            iv.clear()
            showCategoryEmoji(iv, tvEmoji, emoji)
        }
    }

    private fun showCategoryEmoji(iv: ImageView, tvEmoji: TextView, emoji: String) {
        // Clearing the drawable keeps a recycled row from showing an earlier category's image
        // under the emoji.
        iv.setImageDrawable(null)
        iv.visibility = View.GONE
        tvEmoji.visibility = View.VISIBLE
        tvEmoji.text = emoji.ifEmpty { "🌿" }
    }

    /**
     * The viewport tag and max-width images keep content within the screen width; the body is
     * inserted as-is as HTML.
     */
    private fun wrapHtml(body: String) = """
        <html><head><meta name="viewport" content="width=device-width"/>
        <style>body{font-size:14px;line-height:1.5} img{max-width:100%} table{border-collapse:collapse;width:100%}
        td,th{border:1px solid #ddd;padding:6px}</style></head>
        <body>$body</body></html>
    """.trimIndent()

    /**
     * Splits on the ideographic comma and on ASCII and full-width commas and semicolons, trimming
     * and dropping empty parts. For example "A、B, ;C" gives [A, B, C], and null or blank gives an
     * empty list.
     */
    private fun splitPlants(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split("、", ",", "，", ";", "；").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * One item per calendar row; plant chips call back with the chip's plain name.
     */
    private inner class CalendarTimelineAdapter(
        private val items: List<FlowerCalendarRowDto>,
        private val onPlantClick: (String) -> Unit,
    ) : RecyclerView.Adapter<CalendarTimelineAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val monthNum: TextView = v.findViewById(R.id.tv_month_num)
            val container: LinearLayout = v.findViewById(R.id.sections_container)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_calendar_month, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = items[position]
            holder.monthNum.text = row.month.toString()
            // Holders are recycled, so old sections must be removed or they would pile up under
            // the new month.
            holder.container.removeAllViews()
            // Five actions in a fixed display order; any action whose text splits to no plants
            // adds no section.
            val rowsData = listOf(
                "🌱 播种" to row.sowing,
                "🌿 栽种" to row.planting,
                "✂️ 扦插" to row.cutting,
                "🌱 移栽" to row.transplant,
                "🧺 收获" to row.harvest,
            )
            rowsData.forEach { (label, raw) ->
                val plants = splitPlants(raw)
                if (plants.isEmpty()) return@forEach
                val sec = layoutInflater.inflate(
                    R.layout.item_calendar_section,
                    holder.container,
                    false,
                )
                sec.findViewById<TextView>(R.id.tv_action_title).text = label
                val flex = sec.findViewById<FlexboxLayout>(R.id.flex_chips)
                plants.forEach { name ->
                    val chip = TextView(requireContext()).apply {
                        text = name
                        textSize = 12f
                        setPadding(16, 8, 16, 8)
                        setBackgroundResource(R.drawable.bg_calendar_chip)
                        val lp = FlexboxLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        lp.setMargins(0, 0, 8, 8)
                        layoutParams = lp
                        setOnClickListener { onPlantClick(name) }
                    }
                    flex.addView(chip)
                }
                holder.container.addView(sec)
            }
        }

        override fun getItemCount() = items.size
    }

    /**
     * Row highlight is read from the fragment's selectedCategoryId, so both modes share the same
     * selection.
     */
    private inner class SideAdapter(
        private val items: List<FlowerCategoryDto>,
        private val onClick: (FlowerCategoryDto) -> Unit,
    ) : RecyclerView.Adapter<SideAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_icon)
            val tvEmoji: TextView = v.findViewById(R.id.tv_icon_emoji)
            val tv: TextView = v.findViewById(R.id.tv_name)
            val root: View = v.findViewById(R.id.root)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_plant_side, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tv.text = item.name
            bindCategoryThumb(item, holder.iv, holder.tvEmoji)
            val active = selectedCategoryId == item.id
            holder.root.setBackgroundResource(if (active) R.drawable.bg_chip_selected else 0)
            // The click stores the selection and refreshes every row to move the highlight, then
            // runs the callback, which stores it again and loads the article.
            holder.itemView.setOnClickListener {
                selectedCategoryId = item.id
                notifyDataSetChanged()
                onClick(item)
            }
        }

        override fun getItemCount() = items.size
    }
}
