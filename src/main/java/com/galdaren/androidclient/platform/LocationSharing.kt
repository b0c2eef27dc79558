/*
 * Keeps the user's city-level location on the server, either as text the user saves or as an
 * automatic refresh from the device location. refresh checks pairing and consent, asks the server
 * whether sharing is on, resolves a city and sends it through the same send path that save uses. A
 * process-wide mutex runs one send at a time. A generation counter in the preferences, raised on
 * every consent change, lets a refresh that is already running notice that settings changed and
 * stop before it writes.
 */
package com.galdaren.androidclient.platform

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.repository.ClientController
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class LocationSharing(
    val context: Context,
    private val loadIdentity: () -> String? = {
        CredentialStore(context).load()?.let { PlatformState.identity(it) }
    },
    private val resolveLocation: (suspend () -> String?)? = null,
    private val permission: ((Boolean) -> Boolean)? = null
) {
    // Holds the consent flags, the generation counter and the time of the last successful sync.
    val options = context.getSharedPreferences("platform_options", Context.MODE_PRIVATE)

    companion object {
        // These live in the companion, so they are shared by every instance in the process, not
        // just one.
        private val writeMutex = Mutex()
        private val consentLock = Any()
    }

    // An injected permission callback replaces the platform check. Otherwise coarse location is
    // required, and when background is asked for on Android 10 or later, background location is
    // required too. Below Android 10, coarse location is enough.
    fun permitted(background: Boolean = false) = permission?.invoke(background) ?: (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && (!background || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED))

    suspend fun current(): String = withContext(Dispatchers.IO) {
        if (!permitted()) error("Allow approximate location in Android settings")
        val manager = context.getSystemService(LocationManager::class.java)
        val provider = when {
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> error("Enable location services")
        }
        // After 25,000 ms the timeout cancels the wait, and the cancellation handler removes the
        // listener.
        val location = withTimeout(25_000) { suspendCancellableCoroutine<Location> { continuation ->
            val listener = object : LocationListener {
                // The isActive guard keeps the continuation from being resumed after cancellation
                // or a second time.
                override fun onLocationChanged(location: Location) { manager.removeUpdates(this); if (continuation.isActive) continuation.resume(location) }
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) { manager.removeUpdates(this); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Location provider unavailable")) }
                @Deprecated("Android compatibility") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            continuation.invokeOnCancellation { manager.removeUpdates(listener) }
            // The platform permission is checked here before the listener is registered, whatever
            // the injected callback said.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                continuation.resumeWithException(SecurityException("Location permission unavailable")); return@suspendCancellableCoroutine
            }
            // Callbacks arrive on the main looper, so a listener can still be delivered while this
            // coroutine waits on IO.
            try { manager.requestSingleUpdate(provider, listener, Looper.getMainLooper()) }
            catch (error: SecurityException) { if (continuation.isActive) continuation.resumeWithException(error) }
            catch (error: Exception) { if (continuation.isActive) continuation.resumeWithException(error) }
        } }
        if (!Geocoder.isPresent()) error("Address lookup unavailable; enter your city manually")
        @Suppress("DEPRECATION")
        val address = Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        // Falls back from locality to the sub-admin area and then to the admin area.
        val city = address?.locality ?: address?.subAdminArea ?: address?.adminArea
        // "Paris" and "France" become "Paris, France". If the city and country are equal, distinct
        // leaves one copy. If both are null, the text is empty and the lookup fails.
        listOfNotNull(city, address?.countryName).distinct().joinToString(", ").take(300)
            .ifBlank { error("City lookup unavailable; enter your city manually") }
    }

    // Every consent change bumps the generation so refreshes started earlier give up.
    private fun changeConsent(change: (SharedPreferences.Editor) -> Unit) = synchronized(consentLock) {
        // The read, increment and synchronous commit all run under consentLock, so two changes at
        // the same moment cannot both write the same generation.
        options.edit().putLong("location_generation", options.getLong("location_generation", 0L) + 1).also(change).commit()
    }

    // Turning automatic off also clears background, so turning automatic back on later does not
    // bring background back.
    fun setAutomatic(enabled: Boolean) { changeConsent { editor -> editor.putBoolean("location_auto", enabled); if (!enabled) editor.putBoolean("location_background", false) } }
    fun setBackground(enabled: Boolean) { changeConsent { editor -> editor.putBoolean("location_background", enabled) } }
    suspend fun save(controller: ClientController, shared: Boolean, text: String, source: String = "android_manual"): JSONObject {
        // Saving as unshared turns automatic sharing off, which raises the generation and makes
        // any running refresh fail its next consent check.
        if (!shared) setAutomatic(false)
        return writeMutex.withLock { send(controller, shared, text, source) }
    }
    private suspend fun send(controller: ClientController, shared: Boolean, text: String, source: String): JSONObject {
        val payload = JSONObject().put("shared", shared).put("location", text.trim().take(300)).put("source", source).put("updated_at", Instant.now().toString())
        val response = controller.rpc("user_location.update", payload)
        // A response without "ok" counts as accepted. Only an explicit false fails.
        if (response.has("ok") && !response.optBoolean("ok")) error("Location update was not accepted")
        // The sync time is written only after the server accepts. refresh reads it to limit how
        // often it runs.
        options.edit().putLong("location_last_sync", System.currentTimeMillis()).apply(); return response
    }
    suspend fun refresh(controller: ClientController, background: Boolean = false) {
        // The generation captured here is compared in every later check. For example, if it reads
        // 4 and setBackground then runs, the counter becomes 5 and the refresh stops.
        val generation = options.getLong("location_generation", 0L)
        val identity = loadIdentity() ?: error("not_paired")
        requireConsent(identity, generation, background)
        // 60*60*1000 = 3,600,000 ms, so a sync that succeeded less than an hour ago makes this
        // call return without any network work.
        if (System.currentTimeMillis() - options.getLong("location_last_sync", 0L) < 60 * 60 * 1000) return
        val status = controller.rpc("user_location.get")
        if (!status.optBoolean("shared")) error("Location sharing is disabled")
        // Checked again because consent may change while the server call is running.
        requireConsent(identity, generation, background)
        // Uses the injected resolver if one exists. If there is none, or it returns null, the
        // device location is used.
        val value = resolveLocation?.invoke() ?: current()
        // The check is repeated inside the lock because settings may change while resolving the
        // location or waiting for the lock.
        writeMutex.withLock { requireConsent(identity, generation, background); send(controller, true, value, "android_location") }
    }

    // Fails if the pairing or any consent setting changed since the refresh began.
    private fun requireConsent(identity: String, generation: Long, background: Boolean) {
        // Reloads the identity each time, so re-pairing during a refresh stops it.
        check(loadIdentity() == identity) { "pairing_changed" }
        check(options.getLong("location_generation", 0L) == generation && options.getBoolean("location_auto", false) && (!background || options.getBoolean("location_background", false)) && permitted(background)) { "Location permission changed" }
    }
}
