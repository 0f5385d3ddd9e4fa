/*
 * Runs the app once without any assertions and prints where it ends up. settle lets the app run
 * two more seconds after the splash, so that loaded data reaches the screen before the texts are
 * printed.
 */
package ke.co.satas.call

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start example (README): backend stand-in up with its seed data, SatasApp and MainActivity
 * started, splash finished; prints the route and the texts on the screen. With the system property
 * satas.start.session set to a seeded identifier, that account's session is saved first.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val app = AppRule()

    @Test
    fun start() {
        System.getProperty("satas.start.session")?.takeIf { it.isNotBlank() }?.let { app.saveSession(it) }
        app.launch()
        app.settle(2_000)
        println("route: ${app.route()}")
        app.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
