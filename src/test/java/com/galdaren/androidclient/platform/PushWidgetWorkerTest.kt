/*
 * Tests push alerts, the home-screen widget, the periodic PlatformWorker and push-token
 * registration against a StandInHost paired in setup. Pushes are built with host.push and handed
 * straight to GaldarenMessagingService.onMessageReceived, with no messaging server involved.
 * Notifications and widget views are read back through Robolectric shadows. waitFor idles the main
 * looper between checks so posted work can run, and every wait is bounded by WAIT.
 */
package com.galdaren.androidclient.platform

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import com.galdaren.androidclient.MainActivity
import com.galdaren.androidclient.R
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.standin.StandInHost
import com.galdaren.standin.push
import com.google.firebase.messaging.RemoteMessage
import galdaren.bridge.v2.GaldarenBridgeV2.EventKind
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class PushWidgetWorkerTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: StandInHost
    private lateinit var app: GaldarenApplication
    private lateinit var device: String
    /**
     * The project id that pushes point at, which a tap must open as the selected project.
     */
    private val garden = "6f1c2b3a-4d5e-4f60-8a7b-9c0d1e2f3a4b"

    @Before fun pair() = runBlocking {
        // The repository (made now, if its application has not yet) reads the trust store before start() writes it again.
        app = (RuntimeEnvironment.getApplication() as GaldarenApplication).also { it.repository }
        host = StandInHost(File(folder.root, "host-data.json")).start()
        app.repository.pair(host.pairingLink())
        // The paired device's peer id, read from the stored credentials, addresses the host's
        // pushes and registrations to this phone.
        device = CredentialStore(app).load()!!.peerId
    }
    // Unpaired, the application's repository stops reconnecting once the host is gone.
    @After fun stop() { runBlocking { app.repository.disconnect() }; host.stop() }

    companion object { @JvmStatic @BeforeClass fun trust() = trustStandIn() }

    /**
     * Created lazily, on first use inside a test, which is after setup has paired.
     */
    private val service by lazy { Robolectric.setupService(GaldarenMessagingService::class.java) }
    /**
     * A push arrives as the data map that host.push built, wrapped in a RemoteMessage.
     */
    private fun deliver(data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("standin").setData(data).build())
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + WAIT
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }
    /**
     * Each call builds a schema 1 widget payload that marks itself unread. The header is repeated
     * in bold inside the text, and there is one highlighted item; the expected text "Kitchen
     * news\n3 rows sown" shows the bold markup dropped and the item on its own line.
     */
    private fun widget(header: String, revision: Long) = JSONObject().put("schema_version", 1).put("revision", revision)
        .put("created_at_unix_ms", System.currentTimeMillis()).put("header", header).put("text", "**$header** news")
        .put("items", JSONArray().put(JSONObject().put("highlight", "3").put("text", "rows sown"))).put("creates_unread", true)
    /**
     * Creates one widget instance of the app's layout. The returned function reads the given
     * TextView's current text from that instance's latest view.
     */
    private fun widgetText(): (Int) -> String {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(GaldarenWidget::class.java, R.layout.galdaren_widget)
        return { view -> widgets.getViewFor(id).findViewById<TextView>(view).text.toString() }
    }

    @Test
    fun aPushAlertsOnceWithTheSoundChoiceAndOpensTheProjectChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Both the HTML tags and the ** markers are stripped from the shown text. With no sound
        // chosen, the alert uses the default channel.
        val first = host.push(device, "<b>Peas</b> are **up**", garden)
        deliver(first)
        val shown = notifications.allNotifications.single()
        assertEquals("Peas are up" to "galdaren_default_v1", shown.extras.getString(Notification.EXTRA_TEXT) to shown.channelId)
        // After the shown alert is cancelled, delivering the same push again posts nothing, so one
        // push alerts at most once.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        deliver(first)
        assertTrue(notifications.allNotifications.isEmpty())

        val appearance = app.getSharedPreferences("client_appearance", Context.MODE_PRIVATE)
        // The app's sound choice galdaren picks the sound channel. A host sound of none, or an app
        // sound of none, picks the silent channel instead.
        appearance.edit().putString("sound", "galdaren").commit()
        deliver(host.push(device, "custom"))
        deliver(host.push(device, "muted by the host", sound = "none"))
        appearance.edit().putString("sound", "none").commit()
        deliver(host.push(device, "muted by the app"))
        assertEquals(mapOf("custom" to "galdaren_sound_v1", "muted by the host" to "galdaren_silent_v1", "muted by the app" to "galdaren_silent_v1"),
            notifications.allNotifications.associate { it.extras.getString(Notification.EXTRA_TEXT) to it.channelId })

        // The tap starts a new process: a new application on the stored pairing, whose first frames
        // come before any background (IO) work has run.
        val io = CountDownLatch(1)
        // Dispatchers.IO runs at most 64 tasks, or one per core if there are more cores. Filling
        // it with coroutines that wait on the latch keeps any other IO work from starting until
        // countDown.
        repeat(maxOf(64, Runtime.getRuntime().availableProcessors())) { CoroutineScope(Dispatchers.IO).launch { io.await(30, TimeUnit.SECONDS) } }
        // A second GaldarenApplication is attached to the same base context and created. It then
        // becomes RuntimeEnvironment's application, so the launched activity uses this new one.
        val cold = GaldarenApplication().also { ReflectionHelpers.callInstanceMethod<Unit>(Application::class.java, it, "attach", ClassParameter.from(Context::class.java, app.baseContext)); it.onCreate() }
        RuntimeEnvironment.application = cold
        // MainActivity is launched with the intent inside the notification's content intent. The
        // latch is released only after the launch, so the first frames are drawn before any IO
        // work runs.
        ActivityScenario.launch<MainActivity>(shadowOf(shown.contentIntent).savedIntent).use {
            io.countDown()
            // The new application's repository must select the pushed project and load that chat's
            // messages from the host.
            compose.waitUntil(WAIT) { cold.repository.state.value.let { it.selectedProjectId == garden && it.messages.any { m -> m.text.startsWith("Peas, spinach") } } }
        }
    }

    @Test
    fun theWidgetPaintsSyncedEventsAndWidgetPushesAndTheForegroundClearsUnread() {
        val shown = widgetText()
        host.injectEvent(widget("Garden", 0), EventKind.EVENT_KIND_WIDGET_UPDATE)
        app.repository.setForeground(true)
        // A widget event synced over the live connection paints the header, and the status marker
        // shows unread.
        waitFor { shown(R.id.widget_header) == "Garden" }
        assertTrue(shown(R.id.widget_status).startsWith("●"))
        // A push with no text, carrying only a widget payload, repaints the widget at once without
        // any wait, and the widget stays unread.
        deliver(host.push(device, null, widget = widget("Kitchen", 1)))
        assertEquals("Kitchen" to "Kitchen news\n3 rows sown", shown(R.id.widget_header) to shown(R.id.widget_text))
        assertTrue(shown(R.id.widget_status).startsWith("●"))
        // Only bringing the application to the foreground clears the unread marker.
        app.setForeground(true)
        waitFor { !shown(R.id.widget_status).startsWith("●") }
        // A widget event synced over the live connection repaints at once.
        host.injectEvent(widget("Shed", 2), EventKind.EVENT_KIND_WIDGET_UPDATE)
        waitFor { shown(R.id.widget_header) == "Shed" }
    }

    @Test
    fun theWorkerRefreshesTheWidgetAndRecordsEachBackgroundLanesError() = runBlocking {
        // enqueueRefresh schedules a one-off widget refresh. Both it and the periodic worker need
        // a connected network, and the periodic one repeats every hour.
        PlatformWorker.enqueueRefresh(app)
        val work = WorkManager.getInstance(app)
        assertEquals(NetworkType.CONNECTED, work.getWorkInfosForUniqueWork("galdaren-widget-refresh").get().single().constraints.requiredNetworkType)
        val periodic = work.getWorkInfosForUniqueWork(PlatformWorker.NAME).get().single()
        assertEquals(NetworkType.CONNECTED to 3_600_000L, periodic.constraints.requiredNetworkType to periodic.periodicityInfo!!.repeatIntervalMillis)

        val shown = widgetText()
        host.injectEvent(widget("Garden", 0), EventKind.EVENT_KIND_WIDGET_UPDATE)
        val options = app.getSharedPreferences("platform_options", Context.MODE_PRIVATE)
        // Both background lanes are switched on without Health Connect or location permission. The
        // run returns retry but still refreshes the widget, and each failing lane stores its own
        // error while the widget lane stores none.
        options.edit().putBoolean("health_enabled", true).putBoolean("health_background", true).putBoolean("location_background", true).commit()
        assertEquals(ListenableWorker.Result.retry(), platformWorker(app).doWork())
        assertEquals("Garden", shown(R.id.widget_header))
        assertEquals("Install or update Health Connect" to "Location permission changed",
            options.getString("health_last_error", null) to options.getString("location_last_error", null))
        assertFalse(options.contains("widget_last_error"))
    }

    @Test
    fun thePushTokenIsRegisteredOncePerIdentityTokenAndSound() {
        // Returns the push registration recorded on the host's first device as a string, or null
        // when there is none.
        fun registered() = host.data().getJSONObject("relay").getJSONArray("devices").getJSONObject(0).optJSONObject("push")?.toString()
        service.onNewToken("token-1")
        val registration = app.getSharedPreferences("push_registration", Context.MODE_PRIVATE)
        // Waits for both the host's record and the local registered flag, since either alone would
        // mean registration is unfinished.
        waitFor { registered() == JSONObject().put("token", "token-1").put("platform", "android").put("sound", "default").toString() && registration.contains("registered") }
        // With the host's record removed, a second registerPush sends nothing, because the token,
        // identity and sound have not changed. The half-second sleep gives any send time to land.
        host.edit { it.getJSONObject("relay").getJSONArray("devices").getJSONObject(0).remove("push") }
        app.registerPush()
        Thread.sleep(500)
        assertEquals(null, registered())
        // The sound chosen in app settings is registered again and picks the alert's channel.
        ActivityScenario.launch(MainActivity::class.java).use {
            // These steps choose the Galdaren sound in app settings through the chat menu and its
            // popup.
            compose.onNodeWithTag("chat-menu").performClick()
            compose.onNodeWithContentDescription("ios.app_settings.d69225a7d4").performClick()
            compose.onNodeWithText("ios.notification_sound.f76ca59e1c").performScrollTo().performClick()
            compose.onNode(hasText("Galdaren") and hasAnyAncestor(isPopup())).performClick()
        }
        // Changing the sound registers the token again with the new sound.
        waitFor { registered()?.contains("\"sound\":\"galdaren\"") == true }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver(host.push(device, "custom"))
        // The next alert then uses the sound channel matching the newly registered choice.
        assertEquals("galdaren_sound_v1", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().channelId)
    }
}
