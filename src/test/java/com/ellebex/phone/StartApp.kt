/*
 * Renders MainActivity at 411 by 1400 dp with native graphics, so views really draw; once the
 * status text appears it prints each TextView and writes the decor view as a PNG.
 */
package com.ellebex.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, outside the test run: Robolectric, the phone here, launches
 * MainActivity; this prints the texts on its screen and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status and the stored test are read on the screen's background thread.
        await("the status") { activity.texts().any { "Messages sent" in it } }
        for (view in activity.window.decorView.views().filterIsInstance<TextView>()) {
            // An empty field prints its hint in brackets, so every input is still named in the
            // output.
            println(if (view is EditText && view.text.isEmpty()) "[${view.hint}]" else view.text)
        }
        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, set by the qualifiers; PNG ignores the
        // quality argument 100.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
