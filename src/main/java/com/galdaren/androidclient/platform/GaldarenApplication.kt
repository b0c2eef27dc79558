/*
 * An Application that wires up startup work and then reacts to repository state, keeping all
 * background work in one IO scope whose SupervisorJob stops one failed launch from cancelling the
 * rest. Each time the pairing and connection pair becomes paired and "live", it reschedules the
 * worker, re-registers push and refreshes the widget. While the process is in the foreground, it
 * also runs health and location sync, each switched on by its own preference. setForeground
 * supplies the flag that gates those syncs, and registerPush skips registering again when nothing
 * it depends on has changed.
 */
package com.galdaren.androidclient.platform

import android.app.Application
import android.content.SharedPreferences
import androidx.work.Configuration
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.repository.ClientRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class GaldarenApplication : Application(), Configuration.Provider {
    /**
     * Volatile because setForeground writes it on the caller's thread while the collector reads it
     * on an IO thread.
     */
    @Volatile private var foreground = false
    val repository by lazy { ClientRepository(this) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Sound is part of the push registration identity, so changing it re-registers; other keys are
     * ignored. Kept in a field because SharedPreferences does not hold registered listeners
     * strongly.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "sound") registerPush()
        }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        getSharedPreferences("client_appearance", MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(preferenceListener)
        PushNotifications.initialize(this)
        PlatformWorker.schedule(this)
        // Act only once the connection is live after pairing.
        scope.launch {
            // distinctUntilChanged stops repeats of the same pair from rerunning the block, but a
            // drop to another connection value and back to "live" runs it again.
            repository.state
                .map { it.paired to it.connection }
                .distinctUntilChanged()
                .collect { (paired, connection) ->
                    if (!paired || connection != "live") return@collect
                    PlatformWorker.schedule(this@GaldarenApplication)
                    registerPush()
                    // Widget failures are ignored, but a cancellation is rethrown so the collector
                    // still stops when the scope is cancelled.
                    runCatching { GaldarenWidget.refresh(this@GaldarenApplication) }
                        .onFailure { error -> if (error is CancellationException) throw error }
                    val prefs = getSharedPreferences("platform_options", MODE_PRIVATE)
                    // Health and location sync run only while the process is in the foreground;
                    // a failure of either is recorded under its own key.
                    if (foreground && prefs.getBoolean("health_enabled", false)) {
                        runCatching {
                            HealthSync(this@GaldarenApplication).sync(repository)
                        }.onFailure { error ->
                            // A timeout is a CancellationException too, but only a failure of this lane.
                            if (error is CancellationException && error !is TimeoutCancellationException) throw error
                            // A null message makes putString remove the key rather than store a
                            // value.
                            prefs.edit().putString("health_last_error", error.message).apply()
                        }
                    }
                    if (foreground && prefs.getBoolean("location_auto", false)) {
                        runCatching {
                            LocationSharing(this@GaldarenApplication).refresh(repository)
                        }.onFailure { error ->
                            if (error is CancellationException && error !is TimeoutCancellationException) throw error
                            prefs.edit().putString("location_last_error", error.message).apply()
                        }
                    }
                }
        }
    }

    fun getForeground() = foreground

    fun setForeground(active: Boolean) {
        foreground = active
        repository.setForeground(active)
        // Coming to the foreground clears the persisted unread flag and repaints the widget.
        if (active) scope.launch {
            runCatching {
                CredentialStore(this@GaldarenApplication).load()?.let { credentials ->
                    PlatformState(this@GaldarenApplication).update(credentials) { local ->
                        local.optJSONObject("widget")?.put("unread", false)
                    }
                }
            }
            GaldarenWidget.update(this@GaldarenApplication)
        }
    }

    fun registerPush() {
        scope.launch {
            val token = getSharedPreferences("push_registration", MODE_PRIVATE)
                .getString("token", null) ?: return@launch
            val credentials = runCatching {
                CredentialStore(this@GaldarenApplication).load()
            }.getOrNull() ?: return@launch
            val sound = getSharedPreferences("client_appearance", MODE_PRIVATE)
                .getString("sound", "default") ?: "default"
            // For example, identity "abc", token "t1" and sound "default" give "abc:t1:default".
            val identity = "${PlatformState.identity(credentials)}:$token:$sound"
            val preferences = getSharedPreferences("push_registration", MODE_PRIVATE)
            // This skips a server call when the last successful registration used the same
            // identity, token and sound.
            if (preferences.getString("registered", null) == identity) return@launch
            // Only a success stores the identity, so after a failure the next call tries again.
            runCatching { repository.registerPushToken(token, sound) }
                .onSuccess {
                    preferences.edit().putString("registered", identity).apply()
                }
        }
    }
}
