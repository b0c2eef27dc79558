/*
 * Runs the app's background sync as a WorkManager job. Once credentials exist, it refreshes the
 * widget and, when the matching options are on, syncs health and location over one background
 * repository connection. Each step goes through attempt, which stores or clears that step's error
 * string in platform_options, and a failed step makes the run retry. The companion enqueues either
 * the hourly job or a one-off refresh, both requiring a network.
 */
package com.galdaren.androidclient.platform

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galdaren.androidclient.data.CredentialStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException

class PlatformWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as GaldarenApplication
        val prefs = applicationContext.getSharedPreferences("platform_options", Context.MODE_PRIVATE)
        return try {
            // With no stored credentials there is nothing to sync, so the run reports success and
            // is not retried.
            CredentialStore(applicationContext).load()
                ?: return Result.success()

            // Keep per-surface errors so one failed lane does not block another.
            var failed = false

            // Runs one sync step: clears its error key on success, stores the message and marks the run failed otherwise.
            suspend fun attempt(key: String, action: suspend () -> Unit) {
                try {
                    action()
                    prefs.edit().remove(key).apply()
                }
                catch (error: Exception) {
                    // A step's own timeout (no location fix within 25 s) is its failure; any other cancellation stops the run.
                    if (error is CancellationException && error !is TimeoutCancellationException) throw error
                    failed = true
                    prefs.edit().putString(key, error.message ?: "Sync failed").apply()
                }
            }

            // The widget step runs outside the background connection, so it does not depend on the
            // health or location options.
            attempt("widget_last_error") {
                GaldarenWidget.refresh(applicationContext)
            }

            val wantsHealth = prefs.getBoolean("health_enabled", false) &&
                prefs.getBoolean("health_background", false)
            val wantsLocation = prefs.getBoolean("location_background", false)

            // The connection opens only when a background lane is enabled; inside it each lane
            // reads its own switch again.
            if (wantsHealth || wantsLocation) {
                app.repository.withBackgroundConnection {
                if (prefs.getBoolean("health_enabled", false) && prefs.getBoolean("health_background", false)) {
                    attempt("health_last_error") {
                        HealthSync(applicationContext).sync(app.repository, true)
                    }
                }
                if (prefs.getBoolean("location_background", false)) {
                    attempt("location_last_error") {
                        LocationSharing(applicationContext).refresh(app.repository, true)
                    }
                }
            }
            }

            // runAttemptCount starts at 0, so a failed step causes a retry on runs 0 to 2, but the
            // run at count 3 reports success and leaves only the stored error messages.
            if (failed && runAttemptCount < 3) Result.retry() else Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        const val NAME = "galdaren-platform-sync"

        /**
         * KEEP leaves an already scheduled periodic job unchanged, so repeated calls keep its
         * timing.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<PlatformWorker>(1, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            )
        }

        /**
         * With KEEP, a refresh requested while another is pending or running is dropped.
         */
        fun enqueueRefresh(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "galdaren-widget-refresh",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<PlatformWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            )
        }
    }
}
