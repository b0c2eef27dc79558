/*
 * Passes each push's data map to PushNotifications. On a new token it stores the token and then
 * asks the application to register it, in that order.
 */
package com.galdaren.androidclient.platform

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives pushes and token changes from Firebase Cloud Messaging. */
class GaldarenMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = PushNotifications.handle(this, message.data)

    // Saved to "push_registration" before registerPush runs, as PushNotifications.initialize does.
    override fun onNewToken(token: String) {
        // apply updates the in-memory preferences at once, so reads in the same process see the
        // token before it reaches disk.
        getSharedPreferences("push_registration", MODE_PRIVATE).edit().putString("token", token).apply()
        (applicationContext as? GaldarenApplication)?.registerPush()
    }
}
