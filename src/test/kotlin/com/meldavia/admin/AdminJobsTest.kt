package com.meldavia.admin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

fun all(view: View): List<View> =
    if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)

fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ShopServer().also { System.setProperty("shop.host", it.url) }
    private lateinit var activity: AdminActivity

    @After
    fun stopServer() = server.stop()

    private fun launch() = Robolectric.buildActivity(AdminActivity::class.java).setup().get().also { activity = it }
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun signIn(email: String, password: String) {
        view<EditText>(R.id.email).setText(email)
        view<EditText>(R.id.password).setText(password)
        view<Button>(R.id.primary).performClick()
        waitFor { !text(R.id.status).startsWith("Verifying") }
    }

    @Test
    fun opensOnSignInFormWithoutSession() {
        launch()
        assertTrue(shown(R.id.authScroll))
        assertFalse(shown(R.id.homePanel))
    }

    @Test
    fun staffSignInShowsHomeAndOps() {
        launch()
        signIn("staff@acme-fab.test", "weld-2026")
        waitFor { view<LinearLayout>(R.id.opsContainer).childCount > 0 }
        assertEquals("staff@acme-fab.test", text(R.id.signedIn))
        assertEquals("SHOP STAFF · ADMIN", text(R.id.roleBadge))
        assertFalse(shown(R.id.authScroll))
    }
}
