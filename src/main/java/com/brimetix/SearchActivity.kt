/*
 * Runs a search screen that fetches results from AnimoaParser off the main thread and shows them
 * as a grid of cards. Tapping a card opens AnimeDetailActivity. A search starts from the
 * keyboard's search action, from a hardware Enter key, or from typing that pauses for 300 ms.
 * Every path goes through doSearch, which updates the progress bar, the count label and the
 * adapter. searchJob holds the pending debounce and runningSearch holds the fetch in flight.
 */
package com.brimetix

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brimetix.adapter.AnimeCardAdapter
import com.brimetix.network.AnimoaParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 전용 검색 화면
 */
class SearchActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var recyclerSearch: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvResultCount: TextView

    /**
     * The adapter is built along with the activity, so the click lambda can pass this activity as
     * the context for opening the detail screen.
     */
    private val adapter = AnimeCardAdapter { item ->
        AnimeDetailActivity.start(this, item.id, item.title, item.posterUrl, item.url)
    }

    /**
     * This is the pending debounce coroutine from the text watcher, cancelled on every text
     * change, so only the last edit within 300 ms reaches doSearch.
     */
    private var searchJob: Job? = null

    /** The running search; the next `doSearch` cancels it, so stale results never show. */
    private var runningSearch: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        etSearch = findViewById(R.id.etSearch)
        recyclerSearch = findViewById(R.id.recyclerSearch)
        progressBar = findViewById(R.id.progressBar)
        tvResultCount = findViewById(R.id.tvResultCount)

        // Shows four columns per row.
        recyclerSearch.layoutManager = GridLayoutManager(this, 4)
        recyclerSearch.adapter = adapter

        // 뒤로가기
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // 검색 (IME 검색 버튼)
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch(etSearch.text.toString().trim())
                true
            } else false
        }

        // 하드웨어 키보드 Enter
        etSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                doSearch(etSearch.text.toString().trim())
                true
            } else false
        }

        // 실시간 검색 (0.3초 디바운스)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 이전 검색 취소
                searchJob?.cancel()
                // Null text still cancels the pending debounce before returning.
                val q = s?.toString()?.trim() ?: return
                // One trimmed character such as "a" only cancels, while "ab" schedules a search,
                // and shorter text leaves earlier results on screen.
                if (q.length >= 2) {
                    searchJob = lifecycleScope.launch {
                        delay(300)
                        // doSearch launches its own job in lifecycleScope, so cancelling searchJob
                        // after this point does not stop a fetch that has already started.
                        doSearch(q)
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 포커스 자동
        etSearch.requestFocus()

        // 카테고리 힌트
        val category = intent.getStringExtra("category")
        // Any other or missing category keeps the layout's hint.
        when (category) {
            "popular" -> etSearch.hint = "인기 애니 검색..."
            "completed" -> etSearch.hint = "완결 애니 검색..."
        }
    }

    private fun doSearch(query: String) {
        // A blank query, such as only spaces, returns before any view changes.
        if (query.isEmpty()) return
        progressBar.visibility = View.VISIBLE
        tvResultCount.visibility = View.GONE

        runningSearch?.cancel()
        runningSearch = lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) {
                // Any parser failure becomes an empty list, so the label then reports 0 results
                // instead of an error.
                try { AnimoaParser.search(query) } catch (_: Throwable) { emptyList() }
            }
            progressBar.visibility = View.GONE
            tvResultCount.visibility = View.VISIBLE
            tvResultCount.text = "\"$query\" 검색 결과 ${results.size}개"
            adapter.submitList(results)
        }
    }
}
