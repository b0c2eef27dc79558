/*
 * UI and worker tests for location sharing and Health Connect sync, each run against a StandInHost
 * paired during setup. Screens are composed inside ClientTheme and driven by their text. settled
 * waits for any indeterminate progress bar to vanish before each tap. host.data() is read back to
 * check what the client actually sent. CityGeocoder replaces Geocoder through Robolectric shadows,
 * and its static fields steer every lookup, so setup resets them. Places come from Robolectric's
 * LocationManager shadow through supplyPlaceUntil, and the worker is built directly by
 * platformWorker instead of being scheduled.
 */
package com.galdaren.androidclient.platform

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.ListenableWorker
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.ui.ClientPreferences
import com.galdaren.androidclient.ui.ClientTheme
import com.galdaren.androidclient.ui.FeatureScreen
import com.galdaren.androidclient.ui.ScreenTest
import com.galdaren.androidclient.ui.platform.HealthScreen
import com.galdaren.standin.StandInHealthConnect
import com.galdaren.standin.StandInHost
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no geocoding: this one names [city] for every place, or is absent. */
@Implements(Geocoder::class)
class CityGeocoder {
    /**
     * Returns one French address naming the current city, whatever the coordinates or the
     * requested maximum.
     */
    @Implementation fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
        listOf(Address(Locale.FRANCE).apply { locality = city; countryName = "France" })
    companion object {
        // These are static so that a test can switch the geocoder off or rename the city between
        // lookups. Setup sets both back before each test.
        var present = true
        var city = "Annecy"
        // Answers Geocoder.isPresent. When it is false, the location screen is expected to show
        // the "address lookup unavailable" message.
        @JvmStatic @Implementation fun isPresent() = present
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CityGeocoder::class])
class LocationHealthTest : ScreenTest() {
    /**
     * This is a getter, so it follows whichever application RuntimeEnvironment holds at each use.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GaldarenApplication
    private lateinit var host: StandInHost
    /**
     * These preferences hold the location and health switches and each lane's last error, which
     * the asserts read.
     */
    private val options get() = app.getSharedPreferences("platform_options", Context.MODE_PRIVATE)

    /**
     * Trust is set up once, before this class's application exists; trustStandIn explains why the
     * timing matters.
     */
    companion object { @JvmStatic @BeforeClass fun trust() = trustStandIn() }

    /**
     * Touching app.repository creates the repository before the host starts, the same order
     * PushWidgetWorkerTest relies on. Pairing then uses a fresh link from the new host.
     */
    @Before fun pair() = runBlocking {
        app.repository
        host = StandInHost(File(folder.root, "host-data.json")).start()
        app.repository.pair(host.pairingLink())
        CityGeocoder.present = true; CityGeocoder.city = "Annecy"
    }
    /**
     * The repository is disconnected before the host stops, so it is not left reconnecting to a
     * host that is gone.
     */
    @After fun stop() { runBlocking { app.repository.disconnect() }; host.stop() }

    /**
     * Going to the foreground starts the connection, and the wait allows up to WAIT for it to
     * report live.
     */
    private fun live() { app.repository.setForeground(true); compose.waitUntil(WAIT) { app.repository.state.value.connection == "live" } }
    private fun show(screen: @Composable () -> Unit) = compose.setContent { ClientTheme(ClientPreferences(app), app) { screen() } }
    /**
     * Matches by substring, so the screen's message only needs to contain the given text.
     */
    private fun waitFor(text: String) = compose.waitUntil(WAIT) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // A screen drops a tap while a call runs (its progress bar shows), so taps wait for it.
    private fun settled() = compose.waitUntil(WAIT) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) { settled(); compose.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * Switches are picked by their position among the toggleable nodes on screen, counting from 0.
     */
    private fun toggle(index: Int) { settled(); compose.onAllNodes(isToggleable())[index].performClick() }
    private fun location() = host.data().getJSONObject("user_location")
    // Robolectric's location manager hands out a place once asked; asking again until [done].
    private fun supplyPlaceUntil(done: () -> Boolean) {
        // Turns on the network provider, then on each loop turn reports a fixed place and idles
        // the main looper so location callbacks run. It stops when done is true or throws "timed
        // out" after WAIT.
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val place = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 45.9; longitude = 6.1; time = System.currentTimeMillis() }
        val end = System.currentTimeMillis() + WAIT
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; manager.simulateLocation(place); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }

    @Test
    fun theLocationScreenLoadsRefusesSavesUsesTheCurrentPlaceAndTurnsSharingOff() {
        live()
        // A user who never set a place: the host's location is a JSON null, and the field stays empty.
        host.edit { it.getJSONObject("user_location").put("location", JSONObject.NULL) }
        // The "location" route is opened through FeatureScreen with an empty ClientState, so
        // everything shown comes from the host.
        show { FeatureScreen(app.repository, ClientState(), "location", {}) {} }
        // Waiting for the host's timestamp text shows that the host's location data has loaded
        // into the screen.
        waitFor("2026-03-01T08:00:00Z")
        val field = compose.onNode(hasSetTextAction())
        assertEquals("", field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        // An empty place is refused, and the host's rejection appears on screen.
        field.performTextReplacement("")
        click("Save location")
        waitFor("Location update was not accepted")
        // A 350-character place is accepted, but the host stores only its first 300 characters.
        field.performTextReplacement("x".repeat(350))
        click("Save location")
        waitFor("Location saved")
        assertEquals("x".repeat(300), location().getString("location"))

        // With coarse permission granted and no geocoder, the current-place button can get a
        // position but cannot name it, so it asks the user to type the city.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        CityGeocoder.present = false
        click("Use current coarse location")
        supplyPlaceUntil { compose.onAllNodesWithText("Address lookup unavailable; enter your city manually").fetchSemanticsNodes().isNotEmpty() }
        CityGeocoder.present = true
        click("Use current coarse location")
        // Once the geocoder is back, the same button resolves the supplied place to "city,
        // country".
        supplyPlaceUntil { compose.onAllNodesWithText("Annecy, France").fetchSemanticsNodes().isNotEmpty() }
        // The second switch turns automatic updates on, which is stored as location_auto.
        toggle(1)
        assertEquals(true, options.getBoolean("location_auto", false))

        // Turning the first switch off stops sharing on the host, clears location_auto and
        // disables the current-place button. Turning it back on makes the host share again.
        toggle(0)
        compose.waitUntil(WAIT) { !location().getBoolean("shared") }
        assertEquals(false, options.getBoolean("location_auto", true))
        compose.onNodeWithText("Use current coarse location").assertIsNotEnabled()
        toggle(0)
        compose.waitUntil(WAIT) { location().getBoolean("shared") }
    }

    @Test
    fun automaticUpdatesOutliveALocationTimeoutAndBackgroundUpdatesRunInTheWorker() = runBlocking {
        // Grants both location permissions and turns on automatic updates directly through
        // LocationSharing, without the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        LocationSharing(app).setAutomatic(true)
        // No place comes: the foreground update times out after 25 s, and the application keeps watching the connection.
        app.setForeground(true)
        // The foreground attempt's timeout message is stored in location_last_error. Seeing it
        // proves that the attempt ended without a place.
        compose.waitUntil(WAIT) { options.getString("location_last_error", null) == "Timed out waiting for 25000 ms" }
        // After the host restarts, a supplied place still reaches it with source android_location.
        // Automatic updates therefore keep working after the earlier timeout and a reconnect.
        host.restart()
        supplyPlaceUntil { location().getString("location") == "Annecy, France" }
        assertEquals("android_location", location().getString("source"))

        app.setForeground(false)
        LocationSharing(app).setBackground(true)
        options.edit().remove("location_last_sync").commit()
        CityGeocoder.city = "Grenoble"
        // doWork runs on IO while this thread supplies places. Renaming the city shows that the
        // stored place came from the worker's own lookup.
        val run = async(Dispatchers.IO) { platformWorker(app).doWork() }
        supplyPlaceUntil { run.isCompleted }
        assertEquals(ListenableWorker.Result.success(), run.await())
        assertEquals("Grenoble, France", location().getString("location"))
        // No place comes this time: the step's timeout is stored as its error and the run is retried.
        options.edit().remove("location_last_sync").commit()
        val again = async(Dispatchers.IO) { platformWorker(app).doWork() }
        // This time no place is supplied and only the main looper is idled, so the worker's
        // location step runs into its 25-second timeout.
        while (!again.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // A single failed lane makes the whole run return retry, not failure.
        assertEquals(ListenableWorker.Result.retry(), again.await())
        assertEquals("Timed out waiting for 25000 ms", options.getString("location_last_error", null))
    }

    @Test
    fun theHealthScreenEnablesSharingSyncsRecordsAndShowsHealthSyncsErrors() {
        // The records are a 30-minute run a day ago, a seven-hour sleep split into deep then REM
        // stages, and 4 200 steps in the last ten minutes.
        val today = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        fun metadata(id: String) = Metadata.manualEntryWithId(id)
        val health = StandInHealthConnect(mutableListOf(
            ExerciseSessionRecord(today.minus(1, ChronoUnit.DAYS), ZoneOffset.UTC, today.minus(1, ChronoUnit.DAYS).plusSeconds(1_800), ZoneOffset.UTC, metadata("run-1"), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
            SleepSessionRecord(today.minus(8, ChronoUnit.HOURS), ZoneOffset.UTC, today.minus(1, ChronoUnit.HOURS), ZoneOffset.UTC, metadata("night-1"), stages = listOf(
                SleepSessionRecord.Stage(today.minus(8, ChronoUnit.HOURS), today.minus(4, ChronoUnit.HOURS), SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(today.minus(4, ChronoUnit.HOURS), today.minus(1, ChronoUnit.HOURS), SleepSessionRecord.STAGE_TYPE_REM))),
            StepsRecord(today.minusSeconds(600), ZoneOffset.UTC, today.minusSeconds(60), ZoneOffset.UTC, 4_200, metadata("steps-1")),
        ))
        live()
        // HealthScreen gets a HealthSync built over a StandInHealthConnect whose granted set the
        // test can change mid-test.
        show { HealthScreen(app.repository, {}, HealthSync(app, health)) }
        click("Sync now")
        // Before sharing is enabled, a sync is refused with the disabled message.
        waitFor("Health sharing is disabled")
        // The first switch enables health sharing and, through Health Connect's contract, launches
        // the permission request.
        toggle(0)
        assertEquals(true, options.getBoolean("health_enabled", false))
        // Health Connect's permission contract asks Android for the read permissions.
        assertEquals(HealthSync.readPermissions, shadowOf(app).nextStartedActivity.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toSet())
        // Until the read permissions are granted, a sync asks for access instead of uploading.
        click("Sync now")
        waitFor("Allow exercise, steps and sleep access in Health Connect")

        // With every read permission granted, the next sync uploads and shows its last sync time.
        health.granted = HealthSync.readPermissions
        click("Sync now")
        waitFor("Last sync")
        // The first upload maps the run to activity type running and keeps the sleep stages in
        // order as deep then rem. Today's steps sit at index 6 of daily_steps, the last of the
        // seven days that the other test counts.
        val upload = host.data().getJSONArray("health_syncs").getJSONObject(0)
        assertEquals("running", upload.getJSONArray("workout_upserts").getJSONObject(0).getString("activity_type"))
        assertEquals(listOf("deep", "rem"), (0 until 2).map { upload.getJSONArray("sleep_upserts").getJSONObject(it).getString("stage") })
        assertEquals(4_200, upload.getJSONArray("daily_steps").getJSONObject(6).getInt("step_count"))

        // Once the repository is disconnected, a sync shows the repository's not_paired error.
        runBlocking { app.repository.disconnect() }
        click("Sync now")
        waitFor("not_paired")
    }

    @Test
    fun withoutHealthConnectTheRouteSaysSoAndBackgroundSyncNeedsItsPermission() = runBlocking {
        // This test never gives the route a Health Connect, so the route reports it missing.
        show { FeatureScreen(app.repository, ClientState(), "health", {}) {} }
        waitFor("Install or update Health Connect")
        // Sharing can still be switched on, but the background switch stays disabled. Sync shows
        // the missing message a second time, so two matching nodes appear.
        toggle(0)
        compose.onAllNodes(isToggleable())[1].assertIsNotEnabled()
        click("Sync now")
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Install or update Health Connect").fetchSemanticsNodes().size == 2 }

        // The worker's health lane, with a Health Connect that allows reading in the background.
        options.edit().putBoolean("health_background", true).commit()
        // This Health Connect grants only the read permissions, with no background permission.
        val health = StandInHealthConnect(granted = HealthSync.readPermissions)
        // withBackgroundConnection runs the block on a connection opened for it. A background sync
        // with only read permissions fails with the unavailable message.
        val refused = runCatching { app.repository.withBackgroundConnection { HealthSync(app, health).sync(app.repository, true) } }
        assertEquals("Health background permission is unavailable", refused.exceptionOrNull()?.message)
        health.granted += HealthSync.backgroundPermission
        app.repository.withBackgroundConnection { HealthSync(app, health).sync(app.repository, true) }
        // Once the background permission is added, the same call uploads, and its daily_steps
        // covers seven days.
        assertEquals(7, host.data().getJSONArray("health_syncs").getJSONObject(0).getJSONArray("daily_steps").length())
    }
}
