/*
 * The start: launches WifiActivity under Robolectric, the host here, with the stand-in servers
 * running, then plays a step file against it, one step a line:
 *   tap <text>            taps the view showing the text
 *   type <label> = <text> types into the field with that label
 *   back                  closes a dialog, or goes back
 *   wait <seconds>        lets the app work
 * After the launch and after each step it prints the screen's visible text and writes a PNG
 * screenshot to target/screens/. Run it with: mvn -q test -Dtest=Start -Dsteps=<file>
 * (-Dactivity=ParcelActivity starts the delivery app instead of WifiActivity).
 */
package standin

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val steps = System.getProperty("steps").orEmpty().takeIf { it.isNotBlank() }?.let { File(it).readLines() } ?: emptyList()
        play(steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") })
    }

    companion object {
        /** Launches the app as its launcher does and plays the steps; returns the last screen's text. */
        fun play(steps: List<String>, output: File = File("target/screens")): String {
            val activity = Host.launch(Class.forName("co.zw.niaxatechnologies.client." + System.getProperty("activity", "WifiActivity")).asSubclass(Activity::class.java))
            Host.pause(700)
            var screen = report(activity, 0, "start", output)
            steps.forEachIndexed { index, step ->
                val (verb, rest) = step.substringBefore(' ') to step.substringAfter(' ', "").trim()
                when (verb) {
                    "tap" -> Host.tap(activity, rest)
                    "type" -> Host.type(activity, rest.substringBefore(" = ").trim(), rest.substringAfter(" = ", ""))
                    "back" -> Host.back(activity)
                    "wait" -> Host.pause(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    else -> error("Unknown step: $step")
                }
                Host.pause(1200)
                screen = report(activity, index + 1, step, output)
            }
            return screen
        }

        private fun report(activity: Activity, number: Int, step: String, output: File): String {
            val text = Host.text(activity)
            val file = File(output, "%02d.png".format(number))
            Host.screenshot(activity, file)
            println("=== $number: $step  ($file)\n$text\n")
            return text
        }
    }
}
