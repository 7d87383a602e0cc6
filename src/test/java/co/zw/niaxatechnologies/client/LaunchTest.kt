package co.zw.niaxatechnologies.client

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launch(): WifiActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, WifiActivity::class.java.name)
        return Robolectric.buildActivity(WifiActivity::class.java, intent).setup().get().also { Host.idle() }
    }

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
