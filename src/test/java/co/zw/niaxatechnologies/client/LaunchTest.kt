/*
 * Robolectric checks that WifiActivity opens signed out on its home screen with sign-in and bundle
 * entry points. It also checks that the More tab switches the screen to more, where bundle history
 * is shown.
 */
package co.zw.niaxatechnologies.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launch() = Host.launch(WifiActivity::class.java)

    @Test
    fun launcherShowsSignedOutMyWifi() {
        val activity = launch()
        assertEquals("home", activity.screen)
        assertTrue(Host.shows(activity, "Sign in"))
        assertTrue(Host.shows(activity, "Explore bundles"))
    }

    @Test
    fun navigationTabOpensItsPage() {
        val activity = launch()
        Host.tap(activity, "More")
        assertEquals("more", activity.screen)
        assertTrue(Host.shows(activity, "Bundle history"))
    }
}
