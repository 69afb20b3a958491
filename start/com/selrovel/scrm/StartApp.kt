package com.selrovel.scrm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.selrovel.scrm.standin.StandInBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: runs the app the way Android would, in its host (Robolectric). Starts the stand-in
 * backend with one user, lets Robolectric create SelrovelApp from the manifest, launches
 * LoginActivity, prints the texts the screen shows and writes target/start-login.png where the host
 * draws pixels (the build's start-pixels profile turns NATIVE graphics on for amd64 only).
 * Run: mvn -B -q test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = StandInBackend().apply {
            users += StandInBackend.User("acme", "alice", "pw-123", "Alice", "u1", "t1", "Acme 贸易")
            accounts += StandInBackend.Account("wa1", "whatsapp", "销售一号", "+8613800000001")
        }
        println("stand-in backend: " + backend.start() + "  (company acme / user alice / password pw-123)")
        // Frames run only when the clock moves: JankMonitor asks for every next frame, and an
        // unpaused host choreographer would run them all at once, for ever.
        ShadowChoreographer.setPaused(true)
        try {
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val root = activity.window.decorView
            println("screen: " + activity.javaClass.simpleName)
            printTexts(root)
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
                println("picture: not drawn, this host (" + System.getProperty("os.arch") + ") has no pixel graphics for Robolectric")
                return
            }
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val png = File("target/start-login.png").absoluteFile
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: $png")
        } finally {
            backend.shutdown()
        }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) {
            val text = v.text?.toString().orEmpty()
            val hint = if (v is EditText && text.isEmpty()) v.hint?.toString().orEmpty() else ""
            if (text.isNotBlank()) println("  text: $text") else if (hint.isNotBlank()) println("  field: $hint")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
