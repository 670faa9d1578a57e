// Host stand-in: the start of the program here. It plays the Android host's part under Robolectric:
// builds MainActivity on the linked resources with the `endpoint` preference pointed at the player
// server stand-in, runs the main looper for a number of seconds while the network threads work,
// then prints the texts that the screen shows and writes a screenshot. It is not a test.
package com.altevel.player.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.altevel.player.MainActivity
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerLauncher {
    @Test
    fun run() {
        val endpoint = System.getProperty("launcher.endpoint")
        val seconds = System.getProperty("launcher.seconds", "20").toLong()
        val screenshot = System.getProperty("launcher.screenshot", "")
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("autumn", Context.MODE_PRIVATE).edit().putString("endpoint", endpoint).commit()
        Decoders.register()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.current = controller.get()
        for (second in 1..seconds) {
            Screen.pump(1_000)
            Screen.current = controller.get()
        }
        val activity = controller.get()
        println("== The screen shows:")
        Screen.texts(activity).filter { it.isNotBlank() }.distinct().forEach { println("  " + it.replace("\n", "\n  ")) }
        if (screenshot.isNotEmpty()) {
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window!!.decorView.draw(canvas) }
            FileOutputStream(File(screenshot)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: $screenshot")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PlayerLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
