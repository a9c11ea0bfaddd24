/*
 * Shows a settings screen with four checkboxes bound to Prefs flags. Each checkbox starts from its
 * stored value and writes back on every toggle. The screen also has a back button that finishes
 * the activity, shows the app version, and shows the last playlist update time when one is
 * recorded.
 */
package com.dorremex.app

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val prefs = Prefs(this)

        val invert = findViewById<CheckBox>(R.id.invertCheck)
        invert.isChecked = prefs.invertUpDown
        // The listener is attached only after isChecked is set, so filling in the stored value
        // does not trigger a write back to Prefs.
        invert.setOnCheckedChangeListener { _, c -> prefs.invertUpDown = c }

        val parallel = findViewById<CheckBox>(R.id.parallelCheck)
        parallel.isChecked = prefs.parallelDownload
        parallel.setOnCheckedChangeListener { _, c -> prefs.parallelDownload = c }

        val udp = findViewById<CheckBox>(R.id.udpCheck)
        udp.isChecked = prefs.udpAccel
        udp.setOnCheckedChangeListener { _, c -> prefs.udpAccel = c }

        val stats = findViewById<CheckBox>(R.id.statsCheck)
        stats.isChecked = prefs.showStats
        stats.setOnCheckedChangeListener { _, c -> prefs.showStats = c }

        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }

        findViewById<TextView>(R.id.versionText).text =
            getString(R.string.settings_version, BuildConfig.VERSION_NAME)

        val updatedAt = prefs.playlistUpdatedAt
        // A value of zero or less means no update time is stored, and the status text keeps
        // whatever the layout gives it.
        if (updatedAt > 0) {
            // Date and time both use the short style of the device's default locale.
            val stamp = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT
            ).format(Date(updatedAt))
            findViewById<TextView>(R.id.settingsStatus).text =
                getString(R.string.settings_current, stamp)
        }

        invert.requestFocus()
    }
}
