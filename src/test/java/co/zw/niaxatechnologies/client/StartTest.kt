/*
 * Plays a scripted list of taps, typed fields and a wait through Start.play, which returns the
 * final screen text and writes screenshots under target/start-test. Signing in as Alice must greet
 * her and show the Week 5 GB and Day Unlimited bundles. The file 05.png must be non-empty.
 */
package co.zw.niaxatechnologies.client

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Start
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun stepsSignInAndShowTheAccountsBundles() {
        val screen = Start.play(
            listOf("tap Sign in", "type Phone number or email * = alice@example.com", "type Password * = alice-pass-1", "tap Sign in", "wait 2"),
            File("target/start-test"),
        )
        assertTrue(screen, screen.contains("Hello, Alice.") && screen.contains("Week 5 GB") && screen.contains("Day Unlimited"))
        assertTrue(File("target/start-test/05.png").length() > 0)
    }
}
