package co.zw.niaxatechnologies.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private fun signIn(email: String): ParcelActivity {
        val a = Host.launch(ParcelActivity::class.java)
        Host.type(a, "Phone number or email *", email)
        Host.type(a, "Password *", email.substringBefore('@') + "-pass-1")
        Host.tap(a, "Sign in")
        assertTrue(Host.text(a), Host.until { a.screen == "home" && Host.shows(a, "Send a parcel") && !a.status.text.startsWith("Loading") })
        return a
    }

    @Test
    fun homeBlocks() {
        val a = signIn("alice@example.com")
        println(Host.text(a))
    }
}
