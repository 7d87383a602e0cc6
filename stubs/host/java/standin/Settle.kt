/*
 * Part of the device host (see Host): surefire runs it as a listener (pom.xml). A test ends only
 * once the app's background work has stopped, for up to 10 s. Work still running would hand its
 * result to the main thread while Robolectric starts the next test, before that test's app exists.
 */
package standin

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class Settle : RunListener() {
    override fun testFinished(description: Description) {
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = if (busy()) 0 else quiet + 1
            Thread.sleep(50)
        }
    }

    /** Whether a thread other than this one is running the app's code. */
    private fun busy() = Thread.getAllStackTraces().any { (thread, stack) -> thread !== Thread.currentThread() && stack.any { it.className.startsWith("co.zw.niaxatechnologies.") } }
}
