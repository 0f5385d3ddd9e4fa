/*
 * Provides the harness every app test runs in. TestBackend starts one backend per JVM and
 * publishes its address. AppRule reseeds the backend and clears stored state before each test,
 * then launches MainActivity and drives it. All screen work rests on idle, which advances
 * Robolectric's main looper and lays out every Compose root, and on nodes, which collects the
 * semantics trees of every window including dialogs; click, type, texts and the waits are built on
 * those two. The private helpers at the end use reflection to reach framework internals: the
 * Compose main dispatcher's queues, WindowManagerGlobal's views and the lifecycle's observers.
 */
package ke.co.satas.call

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.time.Duration
import ke.co.satas.call.backend.BackendStandIn
import ke.co.satas.call.data.ApiClient
import ke.co.satas.call.data.AuthResponse
import ke.co.satas.call.data.DataStoreManager
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the whole test JVM; ApiClient reads its address from satas.api.base. */
object TestBackend {
    /**
     * The property is set on first access, which happens in AppRule.before when it calls
     * backend.reset(), before any app is launched.
     */
    val server: BackendStandIn by lazy {
        BackendStandIn().start().also { System.setProperty("satas.api.base", it.baseUrl) }
    }
}

/**
 * Rule of every app test: the backend back at its seed and the app's stored state cleared
 * (DataStore and SecureStore outlive one test's Application) before the test starts the app, which
 * then runs as on a device: its own main-thread dispatcher, IO on real threads. The test reads and
 * works the screen through the Compose semantics tree, as a user (or accessibility) would.
 */
class AppRule : ExternalResource() {
    val backend: BackendStandIn get() = TestBackend.server
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The app is not running yet at this point. The steps clear the dispatcher first, then backend
     * state, Linphone, the in-memory token and DataStore, so launch() sees nothing left from the
     * previous test.
     */
    override fun before() {
        resetUiDispatcher()
        backend.reset()
        LinphoneManager.stop()
        ApiClient.authToken = null
        runBlocking { DataStoreManager(context).clearAll() }
    }

    override fun after() {
        // scenario stays null when a test never launched the app; closing it destroys this test's
        // activity.
        scenario?.close()
        // Each test's SatasApp wraps the crash handler it finds; start the next one from none.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /** Saves a session for a seeded account, as a verified OTP would. */
    fun saveSession(identifier: String): AuthResponse {
        // issueSession registers real access and refresh tokens on the backend, so the saved
        // session is one the backend accepts. The !! throws if getSipCredentials returns null.
        val auth = Gson().fromJson(backend.issueSession(identifier), AuthResponse::class.java)
        runBlocking {
            DataStoreManager(context).saveAuthData(auth.token, auth.getSipCredentials()!!, auth.user, auth.refreshToken)
        }
        return auth
    }

    /**
     * Starts MainActivity as the launcher does (or with [intent], as a notification tap does) and
     * waits for the splash to hand over.
     */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        val s = if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java)
        scenario = s
        // Returns as soon as the route is set and is not "splash"; which route that is stays for
        // the caller to check.
        waitUntil { route().let { it != null && it != "splash" } }
        return s
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        // ActivityScenario.onActivity runs the block on the main thread and returns after it, so
        // result is set by then. The unchecked cast lets a T that is nullable come back as null.
        scenario!!.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The route SatasNavHost shows now. */
    fun route(): String? = onActivity { navController(it).currentBackStackEntry?.destination?.route }

    /** Lets the main looper run (50 ms of its clock a step) until [done], with real time for IO. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The timeout counts real time, not looper time. Each step moves the looper clock 50 ms
        // but sleeps only 5 ms, so delays in the app pass faster than on the wall clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            // On timeout the failure message carries the route and every text on the screen, which
            // shows what the app was doing instead.
            check(System.currentTimeMillis() < end) { "timed out on ${route()}: ${texts()}" }
            Thread.sleep(5)
        }
    }

    /** Lets the app run for [ms] of real time. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // The wait's timeout is 5 s longer than ms, so it cannot fail before end is reached.
        waitUntil(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    fun awaitRoute(route: String) = waitUntil { route() == route }

    /**
     * This is a substring match: a longer text that contains the given text also satisfies it.
     */
    fun awaitText(text: String) = waitUntil { texts().any { it.contains(text) } }

    /** Every text on the screen, in tree order: texts, field contents and content descriptions. */
    fun texts(): List<String> = nodes(merged = false).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Clicks the node whose text or content description is [label]. */
    fun click(label: String) {
        // Reading a missing key from a SemanticsConfiguration throws, so clicking a label whose
        // node has no OnClick fails right here.
        perform(find(label).config[SemanticsActions.OnClick])
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // SetText replaces the field's whole content rather than appending. A later type() on the
        // same field therefore starts from empty.
        val set = find(label).config[SemanticsActions.SetText]
        onActivity { set.action!!.invoke(AnnotatedString(value)) }
        idle()
    }

    /**
     * The label must match exactly, unlike awaitText. The first match in tree order wins, so a
     * repeated label such as a list row's Delete selects the topmost row.
     */
    fun find(label: String): SemanticsNode = nodes(merged = true).firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
    } ?: error("no \"$label\" on ${route()}: ${texts()}")

    private fun perform(action: AccessibilityAction<() -> Boolean>) {
        // The action runs on the main thread and is then idled, so its immediate effects are
        // processed before the caller continues.
        onActivity { action.action!!.invoke() }
        idle()
    }

    /**
     * Runs the main looper 50 ms on, then lays out every compose root: the window is never drawn
     * here, and Compose places some content (lists filling a fixed box) only on a draw.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Layout runs after the looper step, so state changed by the work that just ran is
        // reflected in the next tree read.
        windowViews().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
    }

    /**
     * texts() reads the unmerged tree, where each text stays on its own node in tree order. find()
     * reads the merged tree, where a clickable row whose label sits in a child is one node that
     * carries the click.
     */
    private fun nodes(merged: Boolean): List<SemanticsNode> = onActivity { activity ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        windowViews().flatMap(::composeRoots).forEach {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
        out
    }
}

/**
 * Robolectric empties the main looper between tests; a dispatch that Compose's main dispatcher had
 * posted there is lost while its flags still say it is scheduled, and it would never run again.
 */
private fun resetUiDispatcher() {
    // The dispatcher's private fields are looked up by name, so getDeclaredField throws if the
    // Compose version names them differently.
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    fun field(name: String) = d.javaClass.getDeclaredField(name).apply { isAccessible = true }
    // Holding the dispatcher's own lock keeps the flags and both queues consistent with any thread
    // that posts to it at the same moment.
    synchronized(field("lock").get(d)) {
        field("scheduledTrampolineDispatch").setBoolean(d, false)
        field("scheduledFrameDispatch").setBoolean(d, false)
        (field("toRunTrampolined").get(d) as MutableCollection<*>).clear()
        (field("toRunOnFrame").get(d) as MutableCollection<*>).clear()
    }
}

/** The root view of every window (the activity's and each dialog's). */
@Suppress("UNCHECKED_CAST")
private fun windowViews(): List<View> {
    // mViews holds one root per added window, dialogs included. It is copied with toList so the
    // list being walked does not change under the caller.
    val wmg = Class.forName("android.view.WindowManagerGlobal")
    val instance = wmg.getMethod("getInstance").invoke(null)
    return (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
}

/**
 * Each branch stops at the first RootForTest, so views nested inside a compose root are not
 * searched further.
 */
private fun composeRoots(v: View): List<RootForTest> = when {
    v is RootForTest -> listOf(v)
    v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The NavController that SatasNavHost remembers: it observes the activity's lifecycle, so it is
 * found among the lifecycle's observers.
 */
private fun navController(activity: ComponentActivity): NavController {
    // observerMap is a private field of LifecycleRegistry, reached by reflection.
    val field = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val observers = field.get(activity.lifecycle) as Iterable<Map.Entry<Any, Any>>
    // Observers are scanned in map order, and the first field of a NavController type is returned.
    for ((observer, _) in observers) {
        for (f in observer.javaClass.declaredFields) {
            if (NavController::class.java.isAssignableFrom(f.type)) {
                f.isAccessible = true
                return f.get(observer) as NavController
            }
        }
    }
    // This also fails when no route is composed yet, for instance before the nav host has been set
    // up.
    error("no NavController observes the activity")
}
