/*
 * Lets the user change an intro-skip duration in 10-second steps and saves it under
 * "skip_intro_seconds". The value stays in a local variable until Save stores it and closes the
 * screen, and leaving any other way discards it.
 */
package com.brimetix

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * The preferences are opened lazily, on first use in onCreate, once the activity has a
     * context.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("aniflix_prefs", MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val btnSkipMinus = findViewById<Button>(R.id.btnSkipMinus)
        val btnSkipPlus = findViewById<Button>(R.id.btnSkipPlus)
        val tvSkipValue = findViewById<TextView>(R.id.tvSkipValue)
        val btnSave = findViewById<Button>(R.id.btnSave)

        var skipSeconds = prefs.getInt("skip_intro_seconds", 0)
        tvSkipValue.text = "${skipSeconds}초"

        btnSkipMinus.setOnClickListener {
            // Clamped at zero, so 10 becomes 0 and 0 stays 0.
            skipSeconds = (skipSeconds - 10).coerceAtLeast(0)
            tvSkipValue.text = "${skipSeconds}초"
        }

        btnSkipPlus.setOnClickListener {
            skipSeconds += 10
            tvSkipValue.text = "${skipSeconds}초"
        }

        btnSave.setOnClickListener {
            // apply() writes in the background, so finish() runs without waiting.
            prefs.edit().putInt("skip_intro_seconds", skipSeconds).apply()
            Toast.makeText(this, "저장됨", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
