/*
 * Turns incoming push data maps into widget updates and, when asked, Android notifications.
 * initialize sets up Firebase, creates the three channels and stores the messaging token. handle
 * then loads credentials and decodes through PushPayload. It records the push with
 * PushReplayLedger inside one PlatformState update, refreshes the widget, and only then picks a
 * channel and posts a deep-link notification. Any credential or decode failure ends handling
 * without a notification.
 */
package com.galdaren.androidclient.platform

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.galdaren.androidclient.MainActivity
import com.galdaren.androidclient.R
import com.galdaren.androidclient.data.CredentialStore
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object PushNotifications {
    fun initialize(context: Context) {
        // When no Firebase app exists and initialization returns null, the method returns early,
        // so channels and token registration are skipped.
        if (FirebaseApp.getApps(context).isEmpty() &&
            FirebaseApp.initializeApp(context) == null
        ) return
        channels(context)
        // The token is saved under push_registration before registerPush runs, which happens only
        // when the application context is a GaldarenApplication.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            context.getSharedPreferences("push_registration", Context.MODE_PRIVATE)
                .edit().putString("token", token).apply()
            (context.applicationContext as? GaldarenApplication)?.registerPush()
        }
    }

    /**
     * Android keeps the sound of an existing channel, so each sound setting has its own channel
     * ID; creating an existing ID again is harmless.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        manager.createNotificationChannel(NotificationChannel(
            "galdaren_default_v1", "Galdaren", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel(
            "galdaren_sound_v1", PlatformStrings.text(context, "Galdaren sound"),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            setSound(Uri.parse("android.resource://${context.packageName}/${R.raw.galdaren_notification}"), attributes)
        })
        manager.createNotificationChannel(NotificationChannel(
            "galdaren_silent_v1", PlatformStrings.text(context, "Galdaren silent"),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            // Sound and vibration are off, but importance stays default, so the notification still
            // shows.
            setSound(null, null)
            enableVibration(false)
        })
    }

    fun handle(context: Context, data: Map<String, String>) {
        // Missing credentials, or a payload failing any check in PushPayload.decode, drop the push
        // with nothing shown.
        val credentials = runCatching { CredentialStore(context).load() }.getOrNull()
            ?: return
        val push = runCatching { PushPayload.decode(data, credentials) }.getOrNull()
            ?: return
        val application = context.applicationContext as? GaldarenApplication
        var duplicate = false
        // The replay check and widget ordering share one state update; duplicate is set inside the
        // lambda and read after update.
        PlatformState(context).update(credentials) { state ->
            val now = System.currentTimeMillis()
            duplicate = !PushReplayLedger.accept(
                state,
                push,
                data.getValue("expires_at_unix_ms").toLong(),
                now,
            )
            if (!duplicate) {
                WidgetOrdering.apply(
                    state,
                    push,
                    application?.getForeground() == true,
                    now,
                )
            }
        }
        // A repeated push stops here, so it neither refreshes the widget nor notifies twice.
        if (duplicate) return
        GaldarenWidget.update(context)

        // Alerts need presentation alert and an app not known to be in the foreground, and on
        // Android 13 and later the POST_NOTIFICATIONS permission.
        val alert = data["presentation"] == "alert" &&
            (application == null || !application.getForeground()) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)
        if (alert) {
            val locked = context.getSystemService(KeyguardManager::class.java).isKeyguardLocked
            // A locked device gets a fixed text; otherwise the preview is shown unless it is null
            // or blank.
            val detail = if (locked) PlatformStrings.text(context, "New message from Galdaren")
                else push.preview?.takeIf { it.isNotBlank() }
                    ?: PlatformStrings.text(context, "New message from Galdaren")
            val soundSetting = context.getSharedPreferences("client_appearance", Context.MODE_PRIVATE)
                .getString("sound", "default")
            // Silence wins: a push sound of none or a stored setting of none picks the silent
            // channel, galdaren picks the custom sound, anything else the default channel.
            val channel = if (
                data["sound"] == "none" ||
                soundSetting == "none"
            ) "galdaren_silent_v1"
                else if (soundSetting == "galdaren") "galdaren_sound_v1"
                else "galdaren_default_v1"
            // Recreated here so the chosen channel exists even if initialize returned early.
            channels(context)
            val uri = Uri.Builder()
                .scheme("galdaren")
                .authority("session")
                .appendQueryParameter("event_id", push.eventId)
                .appendQueryParameter("desktop_id", credentials.desktopId)
                .appendQueryParameter("peer_id", credentials.peerId)
            push.sessionId?.let { uri.appendQueryParameter("session_id", it) }
            val deep = uri.build()
            val intent = Intent(context, MainActivity::class.java)
                .setData(deep)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val redacted = NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Galdaren")
                .setContentText(PlatformStrings.text(context, "New message"))
                .build()
            // VISIBILITY_PRIVATE with the redacted public version keeps the preview off secure
            // lock screens.
            val notification = NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Galdaren").setContentText(detail)
                .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
                .setContentIntent(pending).setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(redacted).build()
            PlatformState.publishIfCurrent(context, credentials) {
                // Tag eventId with id 0 means a second notify for the same event replaces the
                // first one.
                context.getSystemService(NotificationManager::class.java).notify(push.eventId, 0, notification)
            }
        }
    }
}
