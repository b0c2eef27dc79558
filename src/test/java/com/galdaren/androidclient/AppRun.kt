package com.galdaren.androidclient

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galdaren.androidclient.platform.GaldarenApplication
import com.galdaren.standin.StandInHost
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as its host does it: Robolectric launches MainActivity through the manifest and
 * GaldarenApplication, beside the stand-in relay and desktop host (stubs/). Screenshots of each
 * step are left in target/app-run/. README: `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The stand-in starts before Robolectric's environment; JSSE serves both ends, as on a JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppRun {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = (compose.activity.application as GaldarenApplication).repository

    private fun shot(name: String) {
        compose.waitForIdle()
        val folder = File("target/app-run").apply { mkdirs() }
        File(folder, "$name.png").outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { condition() }

    @Test
    fun startsOnPairingRefusesAMalformedCodeAndPairsWithTheStandInLink() {
        shot("1-pairing")
        compose.onNodeWithTag("pairing-code").performTextReplacement("galdaren://pair/v2#not-a-bundle")
        compose.onNodeWithText("shared.common.connect").performClick()
        waitFor { repository.state.value.error != null }
        shot("2-malformed")
        val link = host.pairingLink()
        println("Pairing link: $link")
        compose.onNodeWithTag("pairing-code").performTextReplacement(link)
        compose.onNodeWithText("shared.common.connect").performClick()
        waitFor { repository.state.value.connection == "live" }
        assertEquals(true, repository.state.value.paired)
        shot("3-live")
    }

    companion object {
        lateinit var host: StandInHost

        @BeforeClass @JvmStatic fun startHost() {
            // Trusted before GaldarenApplication builds its HTTPS client.
            host = StandInHost(File("target/standin/app-run-data.json")).start().also { it.trustInProcess() }
        }

        @AfterClass @JvmStatic fun stopHost() = host.stop()
    }
}
