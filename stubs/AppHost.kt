// Stand-in (stubs/): the host the app runs in here, Robolectric in place of an Android TV, with the
// device's decoders (FakeCodecs). Started by the README's command, not by the tests.
package com.dorremex.app.stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.dorremex.app.MainActivity
import com.dorremex.app.Prefs
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Opens `-Dsource=ADDRESS` with the app and runs it `-Dseconds=N` (60) at real time, printing the
 * screen's texts whenever they change and saving target/screenshots/startK.png; `-Dstarts=K` (1)
 * starts it again that many times in the same install. `-Dkeys=15:DPAD_CENTER,20:BACK` presses those
 * remote keys at those seconds of each start; `-Dstats=true` has the stats switch of Settings on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppHost {
    @Test
    fun run() {
        val source = checkNotNull(System.getProperty("source")) { "-Dsource=ADDRESS is needed" }
        val seconds = System.getProperty("seconds", "60").toLong()
        val keys = System.getProperty("keys", "").split(',').filter { it.isNotBlank() }.map {
            it.substringBefore(':').toLong() * 1000 to it.substringAfter(':')
        }.sortedBy { it.first }
        if (System.getProperty("stats") == "true") Prefs(RuntimeEnvironment.getApplication()).showStats = true
        // A TV has no touch screen, so its windows are never in touch mode (NATIVE graphics starts them in it).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        for (start in 1..System.getProperty("starts", "1").toInt()) {
            FakeCodecs.register()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(source))
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val decor = controller.get().window.decorView
            val began = System.nanoTime()
            var shown = ""
            val pending = keys.toMutableList()
            while (System.nanoTime() - began < seconds * 1_000_000_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                while (pending.isNotEmpty() && pending[0].first <= (System.nanoTime() - began) / 1_000_000) {
                    val key = pending.removeAt(0).second
                    println("---- key $key")
                    val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
                    // Keys go to the front window: a dialog that shows, else the activity.
                    val front = dialog()?.window ?: controller.get().window
                    val handled = front.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    front.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    // Android moves the focus with an arrow key that nothing handled; Robolectric does not.
                    val direction = arrows[code]
                    val focused = front.decorView.findFocus()
                    if (!handled && direction != null) {
                        if (focused == null) front.decorView.restoreDefaultFocus()
                        else focused.focusSearch(direction)?.requestFocus(direction)
                    }
                }
                val screen = (texts(decor) + (dialog()?.window?.decorView?.let(::texts) ?: emptyList())).joinToString("\n")
                if (screen != shown) {
                    println("---- start $start, ${(System.nanoTime() - began) / 1_000_000} ms\n$screen")
                    shown = screen
                }
                Thread.sleep(10)
            }
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File("target/screenshots/start$start.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot $file")
            controller.pause().stop().destroy()
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private val arrows = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
        KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
    )

    /** Each shown text (or image) on the screen, as "id: text". */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf("${name(view)}: ${view.text}")
        view is ImageView && view.drawable != null -> listOf("${name(view)}: (image)")
        else -> emptyList()
    }

    private fun name(view: View) =
        if (view.id == View.NO_ID) view.javaClass.simpleName else view.resources.getResourceEntryName(view.id)
}
