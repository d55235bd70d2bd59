/*
 * Shows saved favorites from the local database as a five-column card grid, opening the detail
 * screen when a card is tapped. onCreate binds the views and adapter, then collects the favorites
 * stream so that each new list either shows the empty hint or updates the grid.
 */
package com.brimetix

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.adapter.AnimeCardAdapter
import com.brimetix.data.AppDatabase
import com.brimetix.model.AnimeItem
import kotlinx.coroutines.launch

class FavoritesActivity : AppCompatActivity() {

    /**
     * Built when the activity is constructed; the click lambda uses the activity only when tapped,
     * after onCreate has run.
     */
    private val adapter = AnimeCardAdapter { item ->
        AnimeDetailActivity.start(this, item.id, item.title, item.posterUrl, item.url)
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        recyclerView = findViewById(R.id.recyclerView)
        tvEmpty      = findViewById(R.id.tvEmpty)
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        recyclerView.adapter = adapter

        val db = AppDatabase.getInstance(this)
        // lifecycleScope cancels this endless collection when the activity is destroyed.
        lifecycleScope.launch {
            // Show the empty hint when there are no favorites, otherwise the grid
            db.favoriteDao().getAll().collect { favs ->
                if (favs.isEmpty()) { tvEmpty.visibility = View.VISIBLE; recyclerView.visibility = View.GONE }
                else {
                    tvEmpty.visibility = View.GONE; recyclerView.visibility = View.VISIBLE
                    // Maps each stored favorite to the adapter's AnimeItem; an empty list is never
                    // submitted, so the old items stay in the hidden grid.
                    adapter.submitList(favs.map { AnimeItem(it.animeId, it.title, it.posterUrl, it.animeUrl) })
                }
            }
        }
    }
}
