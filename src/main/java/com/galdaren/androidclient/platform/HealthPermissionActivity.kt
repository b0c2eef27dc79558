/*
 * Shows a localized privacy dialog as soon as the activity is created and closes the activity on
 * every outcome. The positive button opens the privacy page in a viewer; the negative button or
 * cancelling just finishes.
 */
package com.galdaren.androidclient.platform

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class HealthPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setTitle(PlatformStrings.text(this, "Activity and sleep privacy"))
            .setMessage(PlatformStrings.text(this, "Galdaren reads exercise sessions, daily steps and sleep only after you enable sharing. Your data is encrypted in transit and sent to your paired Galdaren server. No health data is written to Health Connect. You can revoke access in Health Connect or disable sharing in Galdaren at any time."))
            .setPositiveButton(PlatformStrings.text(this, "Privacy policy")) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/privacy.php")))
                // Finishing after launching leaves the viewer in front and removes this screen
                // from the back stack.
                finish()
            }
            .setNegativeButton(PlatformStrings.text(this, "Close")) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
