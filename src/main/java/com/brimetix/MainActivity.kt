/*
 * Builds the home screen for a remote-driven interface. Horizontal card rows for new, popular and
 * completed titles are fetched over the network, and the continue-watching and favorites rows
 * follow database flows. onCreate looks up every view first, then wires adapters and buttons,
 * starts one network load and starts two lifecycle-bound observers. The first new title fills a
 * hero banner whose buttons read heroItem. The four menu tabs share a highlight state kept by
 * setSelectedMenu and clearMenuSelection. Taps on the four card adapters and both hero buttons
 * open AnimeDetailActivity with the item's id, title, poster and url.
 */
package com.brimetix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brimetix.adapter.AnimeCardAdapter
import com.brimetix.adapter.ContinueWatchingAdapter
import com.brimetix.data.AppDatabase
import com.brimetix.model.AnimeItem
import com.brimetix.network.AnimoaParser
import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var ivHero: ImageView
    private lateinit var tvHeroTitle: TextView
    private lateinit var tvHeroMeta: TextView
    private lateinit var btnHeroPlay: Button
    private lateinit var btnHeroInfo: Button
    private lateinit var heroContainer: View
    /**
     * Stays null until loadAllRows gets at least one new title, so the hero buttons do nothing
     * before then or when the fetch returns nothing.
     */
    private var heroItem: AnimeItem? = null

    private lateinit var rvNew: RecyclerView
    private lateinit var rvPopular: RecyclerView
    private lateinit var rvContinue: RecyclerView
    private lateinit var rvFavorites: RecyclerView
    private lateinit var rvCompleted: RecyclerView
    /**
     * These are the containers around the continue-watching and favorites lists; the observers
     * show or hide them depending on whether their list is empty.
     */
    lateinit var rowContinue: View
    lateinit var rowFavorites: View
    private lateinit var progressBar: ProgressBar

    private lateinit var btnHome: Button
    private lateinit var btnPopular: Button
    private lateinit var btnCompleted: Button
    private lateinit var btnFavorites: Button
    private lateinit var btnSearch: ImageButton
    private lateinit var btnManageContinue: Button
    private lateinit var btnSettings: Button

    /**
     * These adapters only capture the openDetail callback, so they can be built at construction,
     * before any view exists.
     */
    private val newAdapter = AnimeCardAdapter { openDetail(it) }
    private val popularAdapter = AnimeCardAdapter { openDetail(it) }
    private val completedAdapter = AnimeCardAdapter { openDetail(it) }
    val favoritesAdapter = AnimeCardAdapter { openDetail(it) }
    /**
     * This is assigned in setupRecyclerViews, and observeContinueWatching submits lists to it, so
     * that setup must run before the observer starts.
     */
    lateinit var continueAdapter: ContinueWatchingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ivHero = findViewById(R.id.ivHero)
        tvHeroTitle = findViewById(R.id.tvHeroTitle)
        tvHeroMeta = findViewById(R.id.tvHeroMeta)
        btnHeroPlay = findViewById(R.id.btnHeroPlay)
        btnHeroInfo = findViewById(R.id.btnHeroInfo)
        heroContainer = findViewById(R.id.heroContainer)

        rvNew = findViewById(R.id.rvNew)
        rvPopular = findViewById(R.id.rvPopular)
        rvContinue = findViewById(R.id.rvContinue)
        rvFavorites = findViewById(R.id.rvFavorites)
        rvCompleted = findViewById(R.id.rvCompleted)
        rowContinue = findViewById(R.id.rowContinue)
        rowFavorites = findViewById(R.id.rowFavorites)
        progressBar = findViewById(R.id.progressBar)

        btnHome = findViewById(R.id.btnHome)
        btnPopular = findViewById(R.id.btnPopular)
        btnCompleted = findViewById(R.id.btnCompleted)
        btnFavorites = findViewById(R.id.btnFavorites)
        btnSearch = findViewById(R.id.btnSearch)
        btnManageContinue = findViewById(R.id.btnManageContinue)
        btnSettings = findViewById(R.id.btnSettings)

        // The hero stays hidden until bindHero fills it in and shows it.
        heroContainer.visibility = View.GONE

        // The order matters: the helpers touch lateinit views bound above, and setupRecyclerViews
        // must create continueAdapter before observeContinueWatching collects into it.
        setupRecyclerViews()
        setupButtons()
        loadAllRows()
        observeContinueWatching()
        observeFavorites()
    }

    private fun setupRecyclerViews() {
        // 항목 삭제: 로컬 DB에서 지운 뒤 서버에도 반영
        continueAdapter = ContinueWatchingAdapter(this) { progress ->
            lifecycleScope.launch(Dispatchers.IO) {
                // The local row is removed first, then SyncService.delete gets the same watchUrl,
                // all on the IO dispatcher. The adapter is not touched here; the removal reaches
                // the screen through the flow collected in observeContinueWatching.
                AppDatabase.getInstance(this@MainActivity).watchProgressDao()
                    .delete(progress.watchUrl)
                SyncService.delete(progress.watchUrl)
            }
        }
        btnManageContinue.setOnClickListener {
            // Each press flips edit mode. The label reads "완료" while editing and "관리" otherwise.
            // What edit mode changes on the cards is handled inside ContinueWatchingAdapter.
            continueAdapter.isEditMode = !continueAdapter.isEditMode
            btnManageContinue.text = if (continueAdapter.isEditMode) "완료" else "관리"
        }

        // All five rows scroll horizontally in normal, non-reversed order.
        rvNew.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvNew.adapter = newAdapter
        rvPopular.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvPopular.adapter = popularAdapter
        rvCompleted.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvCompleted.adapter = completedAdapter
        rvFavorites.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvFavorites.adapter = favoritesAdapter
        rvContinue.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvContinue.adapter = continueAdapter
    }

    private fun setupButtons() {
        // 색상 ColorStateList 명시적 설정
        listOf(btnHome, btnPopular, btnCompleted, btnFavorites).forEach { btn ->
            btn.setTextColor(resources.getColorStateList(R.color.nav_button_text, theme))
        }

        // 초기 포커스 홈에 두기
        setSelectedMenu(btnHome)
        // post queues the focus request on the view, so it runs after onCreate's current work
        // instead of during view setup.
        btnHome.post { btnHome.requestFocus() }

        // The play and info buttons both open the detail screen for the current hero item.
        btnHeroPlay.setOnClickListener {
            heroItem?.let { item ->
                AnimeDetailActivity.start(this, item.id, item.title, item.posterUrl, item.url)
            }
        }
        btnHeroInfo.setOnClickListener {
            heroItem?.let { item ->
                AnimeDetailActivity.start(this, item.id, item.title, item.posterUrl, item.url)
            }
        }
        btnSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        // Search sets its own highlight from focus and clears the tab highlights; setSelectedMenu
        // clears search in turn, so through these listeners search and the tabs are never
        // highlighted at the same time.
        btnSearch.setOnFocusChangeListener { _, hasFocus ->
            btnSearch.isSelected = hasFocus
            if (hasFocus) clearMenuSelection()
        }
        // Home only moves the highlight, because this activity is the home screen.
        btnHome.setOnClickListener {
            setSelectedMenu(btnHome)
        }

        // The popular and completed tabs both open SearchActivity and differ only in the
        // "category" extra.
        btnPopular.setOnClickListener {
            setSelectedMenu(btnPopular)
            startActivity(Intent(this, SearchActivity::class.java).putExtra("category", "popular"))
        }
        btnCompleted.setOnClickListener {
            setSelectedMenu(btnCompleted)
            startActivity(Intent(this, SearchActivity::class.java).putExtra("category", "completed"))
        }
        btnFavorites.setOnClickListener {
            setSelectedMenu(btnFavorites)
            startActivity(Intent(this, FavoritesActivity::class.java))
        }

        // 설정 버튼
        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Unlike search, settings clears the tab highlight on focus but sets no highlight of its
        // own.
        btnSettings.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) clearMenuSelection()
        }

        // 메뉴 버튼 포커스 변화 시 isSelected 업데이트
        listOf(btnHome, btnPopular, btnCompleted, btnFavorites).forEach { btn ->
            btn.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) setSelectedMenu(btn)
            }
        }
    }

    /**
     * After this call exactly one of the four tabs is selected, and search is not. For example,
     * setSelectedMenu(btnPopular) leaves popular true and home, completed, favorites and search
     * false.
     */
    private fun setSelectedMenu(selected: Button) {
        btnSearch.isSelected = false
        listOf(btnHome, btnPopular, btnCompleted, btnFavorites).forEach { btn ->
            btn.isSelected = (btn == selected)
        }
    }

    private fun clearMenuSelection() {
        listOf(btnHome, btnPopular, btnCompleted, btnFavorites).forEach { btn ->
            btn.isSelected = false
        }
    }

    private fun showSkipSettings() {
        val prefs = getSharedPreferences("aniflix_prefs", Context.MODE_PRIVATE)
        var seconds = prefs.getInt("skip_intro_seconds", 0)

        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val desc = android.widget.TextView(this).apply {
            text = "새 에피소드 시작 시 해당 초(秒) 위치로 건너뜁니다\n(0 = 스킵 없음)"
            textSize = 14f
            setPadding(0, 0, 0, 32)
        }

        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }

        val tvValue = android.widget.TextView(this).apply {
            text = "${seconds}초"
            textSize = 30f
            gravity = android.view.Gravity.CENTER
            minWidth = 200
            setPadding(48, 16, 48, 16)
        }
        val btnMinus = android.widget.Button(this).apply { text = "－"; textSize = 22f }
        val btnPlus = android.widget.Button(this).apply { text = "＋"; textSize = 22f }

        btnMinus.setOnClickListener {
            seconds = (seconds - 10).coerceAtLeast(0)
            tvValue.text = "${seconds}초"
        }
        btnPlus.setOnClickListener {
            seconds += 10
            tvValue.text = "${seconds}초"
        }

        row.addView(btnMinus); row.addView(tvValue); row.addView(btnPlus)
        container.addView(desc)
        container.addView(row)

        android.app.AlertDialog.Builder(this)
            .setTitle("오프닝 스킵 설정")
            .setView(container)
            .setPositiveButton("저장") { _, _ ->
                prefs.edit().putInt("skip_intro_seconds", seconds).apply()
                android.widget.Toast.makeText(this, "저장됨: ${seconds}초", android.widget.Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    private fun loadAllRows() {
        // The spinner is shown before the three fetches and hidden once all three have finished.
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The three fetches run one after another, so the wait is the sum of the three.
            // runCatching turns a failed fetch into an empty list for that row only, and the other
            // rows still fill.
            val newItems = withContext(Dispatchers.IO) { runCatching { AnimoaParser.fetchHome() }.getOrDefault(emptyList()) }
            val popularItems = withContext(Dispatchers.IO) { runCatching { AnimoaParser.fetchPopular() }.getOrDefault(emptyList()) }
            val completedItems = withContext(Dispatchers.IO) { runCatching { AnimoaParser.fetchCompleted() }.getOrDefault(emptyList()) }

            progressBar.visibility = View.GONE
            newAdapter.submitList(newItems)
            popularAdapter.submitList(popularItems)
            completedAdapter.submitList(completedItems)

            // The hero uses the first new title. If that list is empty, including after a failed
            // fetch, the hero stays hidden.
            newItems.firstOrNull()?.let { bindHero(it) }
        }
    }

    private fun bindHero(item: AnimeItem) {
        heroItem = item
        tvHeroTitle.text = item.title
        // A null, empty or blank latestEpisode falls back to "TV 애니메이션"; any other value is shown
        // as it is.
        tvHeroMeta.text = item.latestEpisode.takeIf { !it.isNullOrBlank() } ?: "TV 애니메이션"
        Glide.with(this)
            .load(item.posterUrl)
            .centerCrop()
            .into(ivHero)
        heroContainer.visibility = View.VISIBLE
    }

    private fun observeContinueWatching() {
        val db = AppDatabase.getInstance(this)
        lifecycleScope.launch {
            // The block starts each time the activity reaches STARTED and is cancelled when it
            // stops. Returning to this screen therefore runs the pull again, and collection pauses
            // while the activity is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 서버에서 pull은 백그라운드로
                launch(Dispatchers.IO) {
                    // The pull runs as a separate child job, so the collection below starts at
                    // once from local data, and rows changed by the pull arrive through the same
                    // flow.
                    SyncService.pull(db)
                }
                // Flow로 DB 변화 실시간 감지
                db.watchProgressDao().getRecentlyWatched().collect { list ->
                    if (list.isEmpty()) {
                        // An empty list only hides the row; the adapter keeps the list it last
                        // showed.
                        rowContinue.visibility = View.GONE
                    } else {
                        rowContinue.visibility = View.VISIBLE
                        continueAdapter.submitList(list)
                    }
                }
            }
        }
    }

    private fun observeFavorites() {
        val db = AppDatabase.getInstance(this)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each favorite is turned into an AnimeItem so the shared card adapter can show
                // it. The url is built from animeId (42 becomes "/anime/42") and latestEpisode is
                // left empty.
                db.favoriteDao().getAll().collect { list ->
                    if (list.isEmpty()) {
                        rowFavorites.visibility = View.GONE
                    } else {
                        rowFavorites.visibility = View.VISIBLE
                        favoritesAdapter.submitList(list.map { fav ->
                            AnimeItem(
                                id = fav.animeId,
                                title = fav.title,
                                posterUrl = fav.posterUrl,
                                url = "/anime/${fav.animeId}",
                                latestEpisode = ""
                            )
                        })
                    }
                }
            }
        }
    }

    private fun openDetail(item: AnimeItem) {
        AnimeDetailActivity.start(this, item.id, item.title, item.posterUrl, item.url)
    }

    // ── 리모컨 컬러 버튼 처리 ──────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Red opens favorites and green opens search, and returning true consumes the key. Any
        // other key goes to the default handling.
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_PROG_RED -> {
                startActivity(Intent(this, FavoritesActivity::class.java)); true
            }
            android.view.KeyEvent.KEYCODE_PROG_GREEN -> {
                startActivity(Intent(this, SearchActivity::class.java)); true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

}
