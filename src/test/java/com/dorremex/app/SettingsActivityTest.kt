/*
 * Checks that SettingsActivity writes each checkbox to Prefs as it is clicked, shows the app
 * version and closes on its back button.
 */
package com.dorremex.app

import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun toggledSwitchIsSavedAndBackCloses() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = Prefs(activity)
        val udp = activity.findViewById<CheckBox>(R.id.udpCheck)
        // UDP acceleration starts checked. One click must store false at once, with no separate
        // save step.
        assertTrue(udp.isChecked)
        udp.performClick()
        assertFalse(prefs.udpAccel)
        activity.findViewById<CheckBox>(R.id.invertCheck).performClick()
        assertTrue(prefs.invertUpDown)
        // 버전 means version. The label shows the versionName.
        assertEquals("버전 1.7.2", activity.findViewById<TextView>(R.id.versionText).text.toString())
        activity.findViewById<TextView>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
